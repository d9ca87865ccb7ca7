/*
 * Builds the home tab. The view is a Yoga layout root holding a full-height ListView, with an
 * absolutely positioned bar laid over it that shows the doctor's name and a call button. update()
 * rebuilds the whole list from an Account: a praxis entry, optional OTV and OVS entries, reminder
 * entries under a to-do subheader, and the latest news under a feed subheader. Row clicks dispatch
 * on the ListInfo subclass to a news article, an OTV flow or a video consultation flow. The OVS
 * branch may request runtime permissions, and the answer comes back in onRequestPermissionsResult.
 * The first AccountSource emission and later app-message events both feed update(). The message
 * subscription created in onCreateView is disposed in onDestroyView.
 */
package com.elbetec.praxis_app.home.fragments;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import storage.PreferenceStore;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.home.ListInfoNews;
import com.elbetec.praxis_app.home.ListInfoOTV;
import com.elbetec.praxis_app.home.ListInfoOVS;
import com.elbetec.praxis_app.home.ListInfoPraxis;
import com.elbetec.praxis_app.home.ListInfoUpdateData;
import com.elbetec.praxis_app.home.views.PraxisCell;
import com.elbetec.praxis_app.news.activities.NewsArticleActivity;
import com.elbetec.praxis_app.news.model.NewsItem;
import com.elbetec.praxis_app.telemed.activities.TeleMedActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.ExternalOVS;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSSelectPatientActivity;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;
import com.elbetec.praxis_app.videochat.activities.OVSVideoActivity;

import de.monks.libs.layout.ClickableCaptionBox;
import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;
import de.monks.libs.layout.LayoutUtils;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class PraxisFragment extends TabFragment {

    /**
     * Log tag used by every Log call here except two click-handler lines that pass their own
     * literal tags.
     */
    private static final String TAG = "News";
    private ListView listView;
    private LayoutNode rootLo;
    private ListAdapter adapter;
    private LabelView doctorName;
    private ClickableCaptionBox callButton;
    private LayoutNode bar;
    /**
     * Copied into the fresh ListInfoPraxis on every update(), so the praxis cell's open state
     * survives each rebuild of the list.
     */
    public Boolean praxisCellOpen = false;
    /**
     * Walked on an "account_reloaded" message to call reloadDoctor on each cell. The references
     * are weak, so cells that no longer exist are skipped rather than kept alive.
     */
    public List<WeakReference<PraxisCell>> wCells = new ArrayList<>();
    /**
     * Last account received from AccountSource; the scroll listener reads it. It stays null until
     * the first emission arrives, so the bar is not shown before then.
     */
    private WeakReference<Account> tmpAccount;
    /**
     * Assigned in onCreateView and disposed in onDestroyView, which therefore relies on
     * onCreateView having run.
     */
    private Disposable appMessageDisposable;

    public PraxisFragment() {
        this.tag = "home";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "pf: onCreateView");
        // The list is created in code rather than inflated. Its divider is removed by setting a
        // zero height and a null drawable.
        listView = new ListView(getContext());
        listView.setDividerHeight(0);
        listView.setDivider(null);

        // Create root layout node that will hold listView
        rootLo = new LayoutNode(getContext());
        // The root is relative so that the bar's absolute position below is measured against it.
        rootLo.setPositionType(YogaPositionType.RELATIVE);
        // Set listView as root node content
        LayoutNode listNode = new LayoutNode(listView);
        rootLo.appendChild(listNode);
        // Flex 1 lets the list fill the root. Because the bar is absolute, it overlays the list
        // instead of pushing it down.
        listNode.setFlex(1f);

        bar = new LayoutNode(getContext());
        rootLo.appendChild(bar);
        // Pinned to the top edge and both horizontal edges, so the bar spans the full width over
        // the first visible rows.
        bar.setPositionType(YogaPositionType.ABSOLUTE);
        bar.setPosition(YogaEdge.TOP, 0f);
        bar.setPosition(YogaEdge.HORIZONTAL, 0f);
        bar.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
        bar.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(10));
        bar.setFlexDirection(YogaFlexDirection.ROW);
        bar.setAlignItems(YogaAlign.CENTER);

        doctorName = new LabelView(getContext());
        bar.appendChild(doctorName);
        doctorName.applyStyles("label.header1.white");
        // Flex 1 lets the name take all remaining row width, which pushes the call button to the
        // right end.
        doctorName.setFlex(1f);

        callButton = new ClickableCaptionBox(getContext());
        // The caption is a single icon glyph, drawn through the icon style applied on the next
        // line.
        callButton.setCaption("\ue0cd");
        callButton.applyCaptionStyles("label.icon.iconMaterial.white");

        LayoutNode callLo = new LayoutNode(callButton);
        bar.appendChild(callLo);
        callLo.setJustifyContent(YogaJustify.CENTER);
        callLo.setMargin(YogaEdge.LEFT, LayoutUtils.dp(10));
        callLo.setHeight(LayoutUtils.dp(32));
        callLo.setWidth(LayoutUtils.dp(32));
        // The negative margins let the 32dp button reach into the bar's padding. Vertically it
        // takes only 32 − 4 − 4 = 24dp of the row, and on the right it eats 5 of the 16dp padding.
        callLo.setMargin(YogaEdge.VERTICAL, LayoutUtils.dp(-4));
        callLo.setMargin(YogaEdge.RIGHT, LayoutUtils.dp(-5));
        // Takes only the first emission from the account subject. It rebuilds the list with that
        // account before dialing the doctor's phone number.
        callButton.setOnClickListener(view ->
                ServiceLocator.getInstance()
                        .get(AccountSource.class)
                        .getSubject()
                        .take(1L)
                        .subscribe(acc -> {
                            update(acc);
                            Doctor.call(view.getContext(), acc.doctor.phone);
                        }));

        // Giving the bar a click listener makes it clickable, so taps on it are only logged here.
        // They do not fall through to the list row underneath.
        bar.view.setOnClickListener(view -> Log.d(TAG, "bar click!"));
        bar.applyStyles(".darkHlBar");

        adapter = new ListAdapter();
        listView.setAdapter(adapter);

        // Re-runs the Yoga layout only when the container's size has changed. oldW and oldH start
        // at 0, so the first real layout (for example 1080×1920) applies once, and later layouts
        // at the same size skip the call.
        rootLo.view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if ((oldH != container.getHeight()) || (oldW != container.getWidth())) {
                oldH = container.getHeight();
                oldW = container.getWidth();
                rootLo.applyToChildren(oldW, oldH);
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The type checks are separate ifs rather than else-ifs. Each one returns nothing, so
            // exactly one branch matches a given item.
            ListInfo listItemObj = adapter.getListItem(position);

            if (listItemObj instanceof ListInfoNews) {
                ListInfoNews li = (ListInfoNews) listItemObj;
                Intent i = new Intent(getActivity(), NewsArticleActivity.class);
                i.putExtra("news_id", li.uid);
                startActivity(i);
            }

            if (listItemObj instanceof ListInfoOTV) {
                Log.d("otv", "autsch u clicked me");

                AccountSource accSource = ServiceLocator.getInstance().get(AccountSource.class);
                // Wraps the ready account in an ActionResult under the key "acc" and reads it back
                // under the same key in the subscriber.
                accSource.getLastReadyAccount()
                        .map((account) -> new ActionResult("", ActionResult.ResultStatus.WAIT).put("acc", account))
                        .subscribe(res -> {
                            Account account = res.get("acc");
                            Intent i = null;
                            // The checks run in order. With no possible roles configured (and
                            // app_var not "hap"), OTV opens with an empty patient id. A "myself"
                            // role uses the first patient's id. Otherwise the patient count
                            // decides; for example, three patients lead to the patient picker.
                            if (Strings.get("userPossibleRoles").isEmpty() && !Strings.get("app_var").equals("hap")) {
                                i = new Intent(getActivity(), OTVActivity.class).putExtra("patient_id", "");
                                // if it is just me -> go directly to OTV-Activity
                            } else if (account.role.equals("myself") && !Strings.get("app_var").equals("hap")) {
                                i = new Intent(getActivity(), OTVActivity.class).putExtra("patient_id", account.patients.get(0).ID);
                            } else {
                                if (account.patients.size() == 1) {
                                    // if the patient id is empty, there is no patient profile yet
                                    if (account.patients.get(0).ID.isEmpty()) {
                                        Log.d(TAG, "there is no child or patient profile");
                                        new AlertDialog.Builder(getContext())
                                                .setMessage(R.string.otv_sub_header_no_patient)
                                                .setPositiveButton(Strings.get("ok"), (dialog, which) -> dialog.cancel())
                                                .show();
                                    } else {
                                        // if our patientId is not empty, just use it
                                        i = new Intent(getActivity(), OTVActivity.class).putExtra("patient_id", account.patients.get(0).ID);
                                    }

                                } else {
                                    // there is more than one patient to choose
                                    i = new Intent(getActivity(), OTV_SelectPatientActivity.class);
                                }
                            }
                            Log.d(TAG, "OTV: got account: " + account.patients.size());
                            // The intent stays null when the no-patient alert was shown instead,
                            // so nothing is started in that case.
                            if (i != null) {
                                getActivity().startActivity(i);
                            }
                        });
            }
            if (listItemObj instanceof ListInfoOVS) {
                Log.d("home", "clicked on OVS");

                ListInfoOVS ovsInfo = (ListInfoOVS) listItemObj;
                // isExternal was copied from the doctor's hasNewOVS flag in update().
                if (ovsInfo.isExternal) {
                    final ToolbarActivity activity = (ToolbarActivity) getActivity();
                    if (activity == null)  return;
                    // The busy check keeps a second token request from starting while one is still
                    // running. The busy indicator is shown before subscribing.
                    if (activity.isBusy()) return;
                    activity.showBusy(null, Strings.get("ovs_external_getting_token"));

                    // The token is fetched on the io scheduler and delivered on the main thread.
                    // hideBusy runs on both the success path and the error path.
                    Disposable disposable = ExternalOVS.getObservable(null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> {
                                activity.hideBusy();

                                if (result.status == ActionResult.ResultStatus.ERROR) {
                                    String errorcode = result.message;
                                    // This one error code sends the user to the patient picker
                                    // instead of showing an alert.
                                    if (errorcode.equals("there_is_more_patients")) {
                                        final Intent i = new Intent(activity, ExternalOVSSelectPatientActivity.class);
                                        activity.startActivity(i);
                                        return;
                                    }
                                    Log.d(TAG, "got error: " + errorcode);
                                    activity.showAlert("error", errorcode);
                                    return;
                                }

                                String tan = result.get("token");
                                final Account acc = result.get("acc");
                                final Patient patient = result.get("patient");
                                String name = acc.getFullName();
                                // For any role other than "myself", the patient's name is
                                // appended. Account name "A B" and patient "C D" give "A B, C D",
                                // which the UTF-8 encoding below turns into "A+B%2C+C+D".
                                if (!acc.role.equals("myself")) {
                                    name += ", " + patient.getFullName();
                                }
                                name = URLEncoder.encode(name, "UTF-8");
                                Log.d(TAG, "got result: " + name + " thread: " + Utils.currentThreadName());
                                // Only the name goes through URLEncoder; the token is appended as
                                // received. The URL is opened by whatever app handles ACTION_VIEW.
                                String url = "https://video.clinic.example/videosprechstunde/patient/direct?userTAN=" + tan + "&name=" + name + "&agb=1";
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                                activity.startActivity(i);
                            }, err -> {
                                activity.hideBusy();
                            }, () -> {
                                Log.d(TAG, "finished");
                            });
                    // The subscription is held in the application-wide container, so it is not
                    // tied to this fragment's view lifetime.
                    MyApplication.instance.disposables.add(disposable);
                    return;
                }


                // If the permissions are already granted, the lobby opens directly. Otherwise the
                // user either gets the settings dialog (after an earlier recorded denial) or a
                // runtime request under code 1236.
                if (MyApplication.instance.isPermitted(OVSVideoActivity.getMandatoryPermissions()))
                    startActivity(new Intent(
                            getActivity(),
                            OVSLobbyActivity.class));
                else {
                    // onRequestPermissionsResult sets this flag when a 1236 request sees any
                    // denial. From then on the fragment stops asking and points the user to the
                    // app's settings page.
                    if (PreferenceStore.getDefaultPrefs().getBoolean("user_declines_ovs_permission_in_fragment", false)) {
                        // show alert -> want to go to settings dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(Strings.get("ovs_error_no_permissions"))
                                .setPositiveButton(Strings.get("BERECHTIGUNG ERTEILEN"), (dialog, which) -> {
                                    // Opens this package's app-details settings screen, where the
                                    // user can grant the permissions by hand.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Uri uri = Uri.fromParts("package", this.getContext().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                    dialog.cancel();
                                })
                                .show();
                    } else {
                        requestPermissions(OVSVideoActivity.getMandatoryPermissions(), 1236);
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {
                // At the top of the list the bar is hidden so it does not cover the praxis entry.
                // Further down it is shown only when the remembered account has a doctor.
                if (firstVisibleItem == 0) {
                    if (!bar.isHidden())
                        bar.hide();
                } else if (tmpAccount != null && tmpAccount.get() != null) {
                    // only show the bar when a doctor is known
                    if (tmpAccount.get().doctor != null) {
                        if (bar.isHidden())
                            bar.show();
                    }
                }
            }
        });

        // Events are observed on the main thread because every branch ends up touching views or
        // the adapter.
        appMessageDisposable = ServiceLocator.getInstance().get(AppMessageService.class).getSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(appMessageEvent -> {
            Log.d(TAG, "appMessageEvent.type: " + appMessageEvent.type);
            if (appMessageEvent.type.equals("account")) {
                Log.d(TAG, "appMessageEvent.message: " + appMessageEvent.message);
                if (appMessageEvent.message.equals("account_reloaded")) {
                    Log.d(TAG, "updating all cells: count: " + wCells.size());
                    int count = 0;
                    // Null references and cleared referents are both skipped, so the logged count
                    // covers only live cells.
                    for (WeakReference<PraxisCell> ref : wCells) {
                        if (ref == null) {
                            continue;
                        }
                        PraxisCell cell = ref.get();
                        if (cell == null) {
                            continue;
                        }
                        count++;
                        cell.reloadDoctor();
                    }
                    Log.d(TAG, "sent update requests to " + count + " cells");
                    // Once the cells are told to reload, the account is fetched once more. That
                    // refreshes tmpAccount, the bar's name and the list.
                    ServiceLocator.getInstance().get(AccountSource.class)
                            .getSubject()
                            .take(1L)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(acc -> {
                                // remember the account so the scroll listener can decide whether to show the bar
                                tmpAccount = new WeakReference<>(acc);
                                if (acc.doctor != null) {
                                    doctorName.setText(acc.doctor.name);
                                    doctorName.dirty();
                                    rootLo.applyToChildren();
                                }
                                update(acc);
                            });
                } else if (appMessageEvent.message.contains("data_update_from_user")) {
                    ServiceLocator.getInstance().get(AccountSource.class)
                            .getSubject()
                            .take(1L)
                            .subscribe(account -> update(account));
                }
            } else if (appMessageEvent.type.equals("news")) {
                Log.d(TAG, "got news event");
                ServiceLocator.getInstance().get(AccountSource.class)
                        .getSubject()
                        .take(1L)
                        .subscribe(account -> {
                            Log.d(TAG, "got account by news update");
                            update(account);
                        });
            }
        }, err -> Log.e(TAG, "error by updating account in praxisfragment: " + err.getMessage()), () -> {
        });

        // Initial fill of the list from the first account emission, delivered on the main thread.
        ServiceLocator.getInstance()
                .get(AccountSource.class)
                .getSubject()
                .take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(acc -> {
                    // remember the account so the scroll listener can decide whether to show the bar
                    tmpAccount = new WeakReference<>(acc);
                    update(acc);
                }, error -> Log.e(TAG, "error by got new account: " + error.getMessage()));
        return rootLo.view;
    }

    @Override
    public void onDestroyView() {
        // Stops app-message events from reaching views that are being torn down. The other
        // subscriptions here use take(1), so they complete after one item.
        appMessageDisposable.dispose();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        // Any single denial aborts without launching anything, and so does an empty grantResult
        // (the request was cancelled).
        if (grantResult.length == 0) return;
        for (int res : grantResult)
            if (res == PackageManager.PERMISSION_DENIED) {
                // Only a denial under code 1236 is remembered. Later OVS clicks then show the
                // settings dialog instead of asking again.
                if (requestCode == 1236) PreferenceStore.getDefaultPrefs().edit().putBoolean("user_declines_ovs_permission_in_fragment", true).apply();
                return; //early exit
            }

        // Each request code starts the flow that asked for the permissions: 1236 the lobby, 1237
        // the external video flow, and 1244 the TeleMed activity.
        if (requestCode == 1236) {
            Log.d(TAG, "return from videochat permissions");
            final Intent i = new Intent(getActivity(), OVSLobbyActivity.class);
            startActivity(i);
        } else if(requestCode == 1237)  {
            Log.d(TAG, "return from NEW videochat permissions");
            new ExternalOVS().onItemClick(this, null);
        } else if(requestCode == 1244) {
            Log.d(TAG, "return from qrcodescan permissions");
            final Intent i = new Intent(getActivity(), TeleMedActivity.class);
            startActivity(i);
        }
    }


    /**
     * Last container size seen by the layout listener. The 0 start values make the first real
     * layout always apply.
     */
    private int oldH = 0;
    private int oldW = 0;

    /**
     * Returns a reminder item or null. It reads type + "_last_mod" (for example
     * "data_update_last_mod") and parses it as dd.MM.yyyy in UTC. A missing or unparseable value
     * always yields a reminder. A stored date seven months back is before now minus six months, so
     * it yields a reminder; one three months back yields null.
     */
    private ListInfoUpdateData getReminderListInfo(final String type) {
        SharedPreferences sp = PreferenceStore.getPrefs(getContext());
        String lastUpdate = sp.getString(type + "_last_mod", null);
        boolean needUpdate = true;

        if (lastUpdate != null) {
            Date date = DateHelper.parse(lastUpdate, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
            if (date != null) {
                // remind when the last update is older than six months
                needUpdate = date.before(DateHelper.addMonths(new Date(), -6));
            }
        }
        if (!needUpdate) {
            return null;
        }
        ListInfoUpdateData li = new ListInfoUpdateData();
        li.type = type;
        return li;
    }

    /**
     * Rebuilds the full list from scratch on every call, then sets or hides the bar. It never
     * shows the bar; only the scroll listener does that.
     */
    private void update(Account account) {
        List<ListInfo> liList = new ArrayList<>();

        ListInfoPraxis lip = new ListInfoPraxis();
        // The praxis entry always comes first. It gets the current open state and a weak
        // back-reference to this fragment.
        lip.setOpen(praxisCellOpen);
        lip.wFragment = new WeakReference<>(this);
        liList.add(lip);

        // add the OTV entry if the account is eligible
        if (account.isOtvAllowed) {
            ListInfoOTV li = new ListInfoOTV();
            liList.add(li);
        }
        // doctor is necessary to read hasNewOVS, hence the check
        if( account.isReady && account.isOVSAllowed && account.doctor != null) {
            ListInfoOVS li = new ListInfoOVS();
            li.isExternal = account.doctor.hasNewOVS;
            liList.add(li);
        }


        // Reminders are gathered separately so the to-do subheader is added only when at least one
        // reminder exists.
        List<ListInfo> tmpList = new ArrayList();
        ListInfoUpdateData reminder = getReminderListInfo("data_update");
        if (reminder != null) {
            tmpList.add(reminder);
        }
        // The insurance reminder is checked only when the "patient_kid_model" string equals
        // "true".
        if (Strings.get("patient_kid_model").equals("true")) {
            reminder = getReminderListInfo("insurance_data_update");
            if (reminder != null) {
                tmpList.add(reminder);
            }
        }
        if (tmpList.size() > 0 ) {
            ListInfoSubheader li = new ListInfoSubheader();
            li.icon = "\ue855";
            li.name = "my_to_do_title";
            li.group = "";
            li.classname = "";
            li.type = "subheader_light";
            liList.add(li);
            liList.addAll(tmpList);
        }

        // The feed subheader appears only when there is at least one news item. The items follow
        // in the order loadLast20 returns them.
        List<NewsItem> items = NewsItem.loadLast20();
        if (items.size() > 0) {
            ListInfoSubheader li = new ListInfoSubheader();
            li.icon = "\ue855";
            li.name = "my_praxis_feed_title";
            li.group = "";
            li.classname = "";
            li.type = "subheader_light";
            liList.add(li);
        }
        for (NewsItem it : items) {
            ListInfoNews li = new ListInfoNews();
            li.date = it.date;
            li.title = it.title;
            li.uid = it.uid;
            li.image = it.image;
            liList.add(li);
        }
        // Replaces the adapter's items and notifies the list so every row is redrawn.
        adapter.setItems(liList);
        adapter.notifyDataSetChanged();
        // if the account is not ready, hide the bar
        if (!account.isReady) {
            bar.hide();
            return;
        }
        // The name is set and the layout re-applied so the label's new width is measured. Without
        // a doctor the bar is hidden.
        if (account.doctor != null) {
            doctorName.setText(account.doctor.name);
            doctorName.dirty();
            rootLo.applyToChildren();
        } else {
            bar.hide();
        }
    }
}
