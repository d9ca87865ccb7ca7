/*
 * Draws a tappable chat attachment with an icon, the file name, a spinner and a percent label,
 * laid out through Yoga nodes. A tap first looks for a local copy: first through the
 * PreferenceStore mapping of the URL, then in the chat's directory under the displayed name. If a
 * copy exists it opens at once; otherwise an RxJava pipeline on the IO scheduler makes the URL
 * absolute and downloads it through NetworkManager. When keyBundleId is set, the pipeline decrypts
 * the file into the chat directory with a CryptoService key bundle. Progress and results come back
 * on the main thread. shareFile picks the handler by MIME type, and downloadActive stops
 * overlapping downloads.
 */
package com.elbetec.praxis_app.chat.views;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.chat.ChatVoiceActivity;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.core.views.ShadowImage;

import de.monks.libs.layout.ButtonView;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import storage.PreferenceStore;
import codec.Base64Codec;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

public class AttachmentButton extends LayoutNode {
    private final static String TAG = "chat: att:";
    /**
     * Collects the download subscription created by each tap.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Set when a download starts and cleared when it completes or fails. While set, taps are
     * ignored.
     */
    private boolean downloadActive = false;

    /**
     * May be relative; the pipeline prefixes relative values with the "api_base_url" string before
     * downloading.
     */
    public String attachmentUrl;
    /**
     * When non-null, the downloaded file is treated as encrypted and decrypted with this key
     * bundle.
     */
    public Long keyBundleId;
    /**
     * Selects the chat directory through ChatService.buildDir, both for local lookups and as the
     * decryption target; defaults to 0.
     */
    public Long chatUid = 0l;

    /* Nodes */
    private final LabelView fileName;
    private LabelView fileIcon;
    private LabelView progressPercentage;

    private final LayoutNode progress;

    /* Constructor */
    public AttachmentButton(Context context) {
        super(new ButtonView(context));
        ShadowImage bg = new ShadowImage();
        // Semi-transparent grey, alpha 100 of 255, with 5dp rounded corners.
        bg.backgroundColor = Color.argb(100, 128, 128, 128);
        bg.borderRadius = LayoutUtils.dp(5);
        view.setBackground(bg);


        this.setMinHeight(LayoutUtils.dp(30));
        this.setFlexDirection(YogaFlexDirection.ROW);
        this.setAlignItems(YogaAlign.FLEX_START);
        this.setPositionType(YogaPositionType.RELATIVE);
        this.setPadding(YogaEdge.ALL, LayoutUtils.dp(5));

        fileIcon = new LabelView(context);
        this.appendChild(fileIcon);
        fileIcon.applyStyles("label.icon.bigIcon.iconCamera.almostBlack");
        fileIcon.setText("\ue830");
        fileIcon.setWidth(LayoutUtils.dp(30));
        fileIcon.setHeight(LayoutUtils.dp(30));
        fileIcon.setMargin(YogaEdge.RIGHT,LayoutUtils.dp(10));

        fileName = new LabelView(context);
        fileName.applyStyles("label.almostBlack");
        fileName.setFlex(1);
        fileName.setMargin(YogaEdge.TOP,LayoutUtils.dp(6));
        fileName.setMargin(YogaEdge.BOTTOM,LayoutUtils.dp(5));
        this.appendChild(fileName);

        this.getButton().setOnClickListener(v -> {
            Log.d(TAG, "got attachment url: " + attachmentUrl + " key bundle id: " + keyBundleId);
            // A tap is ignored while a download runs; the flag is cleared only by the error or
            // completion callback, not by a SUCCESS emission.
            if(downloadActive) {
                Log.d(TAG, "download is active, cancelling");
                return;
            }


            if(attachmentUrl != null) {
                // The spinner shows during the lookup; it is hidden again if a local copy is
                // found, otherwise the download pipeline takes over the busy state.
                this.setBusy(true);
                String fname = PreferenceStore.getLocalPath(attachmentUrl, this.getContext());

                // With no URL mapping, an empty path is used so exists() returns false instead of
                // the File constructor throwing.
                File f = new File(fname != null ? fname : "");
                Log.d(TAG, "got local #1 " + fname);
                boolean found_file = f.exists();

                if(!found_file) {
                    String localFileName = this.getAttachmentName();
                    // Second place to look: chat directory plus the label text. This is the same
                    // path the decryption step writes to, so a decrypted attachment is found here
                    // on later taps.
                    String path = ChatService.buildDir(chatUid) + localFileName;
                    fname = PreferenceStore.getLocalPath(path, this.getContext());
                    f = new File(fname);
                    Log.d(TAG, "got local #2 " + fname);
                    found_file = f.exists() ? true : false;
                }

                if(found_file) {
                    Log.d(TAG, "using local");
                    this.setBusy(false);
                    this.fileIcon.setDisplay(YogaDisplay.FLEX);
                    this.fileName.setDisplay(YogaDisplay.FLEX);

                    this.shareFile(f, this.getContext());

                    return;
                }
            }


            this.downloadActive = true;

            // chatUid travels as a String because the next steps read every field with a String
            // cast.
            Disposable downloader = Observable.just(new ActionResult("go", ActionResult.ResultStatus.WAIT)
                    .put("url",this.attachmentUrl)
                    .put("name",this.getAttachmentName())
                    .put("chatuid",this.chatUid+"")
                    )
                    .subscribeOn(Schedulers.io())
                    .map((ar) -> {
                        String url = (String)ar.get("url");
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            ar.put("url", Strings.get("api_base_url") + url);
                        }
                        return ar;
                    })
                    .flatMap((ar) -> {
                        String url = (String)ar.get("url");
                        String chatUid = (String)ar.get("chatuid");
                        String name =(String) ar.get("name");

                        // The downloader emits several results, WAIT ones carrying "progress" and
                        // then SUCCESS ones carrying "hash". The attachment name is copied onto
                        // each result because later steps read it from there.
                        return NetworkManager.downloadFileRx(url, chatUid)
                                .doOnNext(o2 -> {
                                    ActionResult a = (ActionResult) o2;

                                    a.put("name",name);
                                });
                    })
                    .flatMap((o) -> {
                       ActionResult so = (ActionResult) o;
                       if (so.status == ActionResult.ResultStatus.SUCCESS) {
                           if ( keyBundleId != null ) {
                               Log.d(TAG, "download completed, need to decrypt "+so.get("name"));
                               // "hash" holds the downloaded file's name relative to the cache
                               // directory; the subscriber builds the same cache path from it.
                               String fname = (String)so.get("hash");

                               File encryptedFile = new File(getContext().getCacheDir().getAbsoluteFile() + "/" + fname);



                               // The decrypted copy goes to the chat-directory path that the tap
                               // handler checks second, so the file is local for later taps.
                               String decryptedPath = PreferenceStore.getLocalPath(ChatService.buildDir(chatUid) + this.getAttachmentName(), this.getContext());
                               File decryptedFile = new File(decryptedPath);
                               // If the encrypted file is not in the cache, the SUCCESS result
                               // passes on unchanged and the subscriber shares the cache path
                               // named by "hash".
                               if ( encryptedFile.exists() ) {
                                   CryptoService crs = ServiceLocator.getInstance().get(CryptoService.class);
                                   // decrypt the downloaded file into the chat directory
                                   return crs.getKeyBundle(this.keyBundleId, so)
                                           .doOnNext((or)->{
                                               // From here on, the subscriber receives whatever
                                               // getKeyBundle emits instead of the download result,
                                               // so "hash" must be set on these results.
                                               ActionResult arKey = (ActionResult) or;
                                               if ( arKey.status == ActionResult.ResultStatus.SUCCESS ) {
                                                   CryptoKeyBundle kb = (CryptoKeyBundle) arKey.getObject("key_bundle");
                                                   // Decrypts with an 8192-byte buffer. If decryption
                                                   // returns false, "hash" is left as it came from
                                                   // getKeyBundle and the encrypted copy is kept.
                                                   if ( Base64Codec.decryptStream(new FileInputStream(encryptedFile), new FileOutputStream(decryptedFile), kb.getKey(), 8192) ) {
                                                       // Stores the decrypted path relative to the cache
                                                       // directory. For example, <cacheDir>/c/a.pdf becomes
                                                       // "c/a.pdf", so the subscriber rebuilds the full
                                                       // path. A path outside the cache directory stays
                                                       // unchanged.
                                                       String fileNameShort = decryptedPath.replace(getContext().getCacheDir().getAbsoluteFile() + "/", "");
                                                       Log.d(TAG, "decrypted fname: "+fileNameShort);
                                                       encryptedFile.delete();
                                                       arKey.put("hash",fileNameShort);
                                                   }
                                               }
                                           });

                               }
                           }
                       }
                       return Observable.just(so);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((o) -> {
                        ActionResult so = (ActionResult) o;

                        if (so.status == ActionResult.ResultStatus.WAIT) {
                            Object progO = so.get("progress");
                            int progress = 0;
                            // Progress falls back to 0 when the value is missing or not an
                            // Integer.
                            if ( progO instanceof Integer ) {
                                progress = (int) progO;
                            }
                            this.setBusy(true);
                            progressPercentage.setText(progress+" %");

                        } else if (so.status == ActionResult.ResultStatus.SUCCESS) {
                            // A success hides the spinner and clears the percentage but keeps
                            // downloadActive set until onComplete runs.
                            this.setBusy(false);
                            progressPercentage.setText("");
                            Log.d(TAG, "download completed, share it! " + so.get("hash"));

                            // FileProvider.getUriForFile throws IllegalArgumentException for files
                            // outside its configured paths; that and any other failure here is
                            // only logged.
                            try {
                                String fname = (String)so.get("hash");
                                this.shareFile(new File(getContext().getCacheDir().getAbsoluteFile() + "/" + fname), getContext());
                            } catch(Exception e) {
                                Log.d(TAG,"Exception while trying to write file for sharing: "+e.getMessage());
                            }
                        }



                    }, (o) -> {
                        Throwable error = (Throwable) o;
                        Log.d(TAG, "got error " + error.getMessage());
                        // On error the busy state and downloadActive are reset, so the next tap
                        // starts a new attempt.
                        this.setBusy(false);
                        progressPercentage.setText("");
                        this.downloadActive = false;
                    }, () -> {
                        // Completion, not SUCCESS, releases the tap lock; a stream that never
                        // completes keeps further taps ignored.
                        this.downloadActive = false;
                        Log.d(TAG, "download finished");
                    });
            this.disposable.add(downloader);
            return;
        });


        // Small indeterminate spinner, tinted grey with SRC_IN so only its own pixels take the
        // color.
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminate(true);
        Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(drawable);
        this.progress = new LayoutNode(progressBar);
        this.appendChild(progress);
        this.progress.setPositionType(YogaPositionType.ABSOLUTE);
        this.progress.setWidth(LayoutUtils.dp(25));
        this.progress.setHeight(LayoutUtils.dp(25));
        // Positioned at 50% from the left, then shifted back 15dp to sit roughly centered: the
        // spinner is 25dp wide.
        this.progress.setPositionPercent(YogaEdge.LEFT, 50);
        this.progress.setMargin(YogaEdge.LEFT,LayoutUtils.dp(-15));
        this.progress.setMargin(YogaEdge.TOP,LayoutUtils.dp(8));
        // Hidden until setBusy(true) shows it.
        this.progress.hide();

        this.progressPercentage = new LabelView(context);
        this.progressPercentage.applyStyles("label.small.almostBlack.alignRight");
        this.progressPercentage.setPositionType(YogaPositionType.ABSOLUTE);
        this.progressPercentage.setHeight(LayoutUtils.dp(15));
        this.progressPercentage.setWidth(LayoutUtils.dp(50));
        this.progressPercentage.setPosition(YogaEdge.BOTTOM,LayoutUtils.dp(2));
        this.progressPercentage.setPosition(YogaEdge.RIGHT,LayoutUtils.dp(5));
        this.appendChild(this.progressPercentage);
    }


    /**
     * Returns an existing .mp3 file from the URL mapping or from the chat directory, otherwise
     * null. The chat directory is checked only when the URL mapping is non-null.
     */
    private File localVoiceFile(Context context){

        Log.d(TAG, "attachmentUrl" + this.attachmentUrl);
        String fname = PreferenceStore.getLocalPath(attachmentUrl, context);
        if(fname != null){
            File f = new File(fname);
            Log.d(TAG, "got local #1 " + fname);
            if (f.exists() && fname.endsWith(".mp3")) {
                return f;
            } else {
                String localFileName = this.getAttachmentName();
                String path = ChatService.buildDir(chatUid) + localFileName;
                fname = PreferenceStore.getLocalPath(path, context);
                File f2 = new File(fname);
                Log.d(TAG, "got local #2 " + fname);
                if(f2.exists() && fname.endsWith(".mp3")) {
                    return f2;
                }
            }
        }
        return null;

    }

    /**
     * Same two-place lookup as the tap handler but with no .mp3 filter; returns false at once when
     * the URL has no local mapping.
     */
    private boolean localVoiceFileExists(){

        String fname = PreferenceStore.getLocalPath(this.attachmentUrl, this.getContext());
        if(fname == null) { // locally not found
            return false;
        }

        File f = new File(fname);
        Log.d(TAG, "got local #1 " + fname);
        boolean found_file = f.exists();

        if(found_file) // locally found
            return true;

        String localFileName = this.getAttachmentName();
        String path = ChatService.buildDir(chatUid) + localFileName;
        fname = PreferenceStore.getLocalPath(path, this.getContext());
        File f2 = new File(fname);
        Log.d(TAG, "got local #2 " + fname);
        found_file = f2.exists();
        if(found_file) // locally found
            return true;

        return false;
    }

    private ButtonView getButton() {
        return (ButtonView) this.view;
    }

    public String getAttachmentName() {
        // The displayed label text is also the local file name used in the chat directory, so
        // setAttachmentName must run before lookups or taps.
        return this.fileName.getTextView().getText().toString();
    }

    public void setAttachmentName(String name) {
        this.fileName.setText(name);
        this.fileName.dirty();
    }

    /**
     * Only checks whether the file is already local and, if so, restores the idle look; it does
     * not store url into attachmentUrl. It depends on chatUid and the label name, so those must be
     * set first.
     */
    public void setAttachmentUrl(String url) {
        String fname = PreferenceStore.getLocalPath(url, this.getContext());
        File f = new File(fname != null ? fname : "");
        Log.d(TAG, "got local #1 " + fname);
        boolean found_file = f.exists();

        if(!found_file) {
            String localFileName = this.getAttachmentName();
            String path = ChatService.buildDir(chatUid) + localFileName;
            fname = PreferenceStore.getLocalPath(path, this.getContext());
            File f2 = new File(fname);
            Log.d(TAG, "got local #2 " + fname);
            found_file = f2.exists();
            if (!found_file)
                return;
        }

        Log.d(TAG, "using local");
        this.setBusy(false);
        this.setPadding(YogaEdge.ALL, LayoutUtils.dp(5));
        this.fileIcon.setDisplay(YogaDisplay.FLEX);
        this.fileName.setDisplay(YogaDisplay.FLEX);
    }

    public void setBusy(boolean busy){
        if(busy) {
            this.progress.show();
            // Alpha 0 hides the name but keeps its space in the layout, so the spinner appears
            // over it without the button changing size.
            this.fileName.view.setAlpha(0);
        } else {
            this.progress.hide();
            this.fileName.view.setAlpha(1);

        }
    }



    /* Private methods */

    private void shareFile(File f, Context context) {
        // The authority must match a FileProvider declared for the app, and f must lie in that
        // provider's configured paths.
        Uri  contentUri = FileProvider.getUriForFile(context,"com.elbetec.praxis_app.kinat.fileprovider",f);
        Intent shareIntent = new Intent();
        String fileType = NetworkManager.getMimeType(contentUri);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.setType(fileType);
        Log.d(TAG, "sharing mime type: "+fileType);
        if ( fileType.equals("application/pdf") ) {

            shareIntent.setAction(Intent.ACTION_VIEW);

            // Looks for apps that can display the PDF; if none exist, the intent falls back to
            // ACTION_SEND.
            List<ResolveInfo> resInfoList =
                    context.getPackageManager()
                            .queryIntentActivities(shareIntent, 0);


            if ( resInfoList.size() == 0 ) {
                //fallback to ACTION_SEND if there is no app available that supports ACTION_VIEW
                shareIntent.setAction(Intent.ACTION_SEND);
            } else {
                Log.d(TAG, "there is pdf reader");
                shareIntent.setData(contentUri);
            }

        } else if ( fileType.contains("image/") ) {
            shareIntent.setAction(Intent.ACTION_VIEW);
            shareIntent.setData(contentUri);
        } else if( fileType.equals("audio/mpeg") ) {
            // Audio opens in the in-app player, which receives the plain file path rather than the
            // content URI and checks that the file exists.
            String localFilePath = f.getPath();

            Intent intent = new Intent(context, ChatVoiceActivity.class);
            intent.putExtra("voice_file_uri", localFilePath);
            context.startActivity(intent);

            return;
        } else {
            // Any type other than PDF, image or MPEG audio is refused with a toast and nothing is
            // opened.
            Toast.makeText(context, Strings.get("file_not_allowed"),Toast.LENGTH_LONG).show();
            return;
        }

        // Grants the chosen app read access to the content URI; the chooser is titled with the
        // file name.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity( Intent.createChooser(shareIntent, f.getName()) );
    }
}
