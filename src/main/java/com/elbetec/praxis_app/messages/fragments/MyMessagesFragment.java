/*
 * Shows the user's messages in a pull-to-refresh list kept in step with local storage. show()
 * rebuilds the whole list from MessageSource.loadAll. It runs on resume, after a pull-to-refresh
 * completes, after a delete succeeds, and on each message-subject event or ready account. A tap
 * opens a message and a long tap offers to delete it. Subscriptions made while the view exists go
 * into compositeDisposable and are cleared in onDestroyView.
 */
package com.elbetec.praxis_app.messages.fragments;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.messages.MessagesListInfo;
import com.elbetec.praxis_app.messages.activities.MessageActivity;
import com.elbetec.praxis_app.messages.model.Message;

import de.monks.libs.layout.LayoutNode;

import io.reactivex.rxjava3.schedulers.Schedulers;
import common.ServiceLocator;
import common.Strings;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class MyMessagesFragment extends TabFragment {

    private static final String TAG = "msg";
    private ListAdapter adapter = new ListAdapter();

    private SwipeRefreshLayout refreshLayout;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final PublishSubject reloadTrigger = PublishSubject.create();
    /**
     * Request code passed when a tap opens the message screen.
     */
    private final int SHOW_MESSAGE_REQUEST = 101;


    public MyMessagesFragment() {
        this.tag = "messages";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // swipe refresh layout
        this.refreshLayout = new SwipeRefreshLayout(container.getContext());
        this.refreshLayout.setColorSchemeResources(R.color.refresh_spinner_first, R.color.refresh_spinner_second);
        LayoutNode rootNode = new LayoutNode(this.refreshLayout);
        rootNode.setFlexDirection(YogaFlexDirection.COLUMN);
        ListView listView = new ListView(this.getContext());
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setAdapter(adapter);
        LayoutNode listNode = new LayoutNode(listView);
        listNode.setFlex(1);
        rootNode.appendChild(listNode);

        // A pull starts a remote reload on the io scheduler, with results handled on the main
        // thread; the spinner stops on error or completion, not on each success item.
        refreshLayout.setOnRefreshListener(() -> {
            /**
             * async download messages
             */
            Disposable disposable = ServiceLocator.getInstance().get(MessageSource.class).reloadRemotelyRX(false).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(success -> {
                        Log.d(TAG, "success sync: " + success);
                    }, error -> {
                        Log.d(TAG, "error sync: ");
                        // Falls back to the generic server-error text when the throwable carries
                        // no message.
                        String errorMsg = Strings.get("response_server_error");
                        if (error != null && error.getMessage() != null) {
                            errorMsg = error.getMessage();
                        }
                        // The spinner is stopped before the attachment check, so it stops even
                        // when no dialog can be shown.
                        refreshLayout.setRefreshing(false);
                        // getActivity() is null once the fragment is detached; then no dialog.
                        if (getActivity() == null) return;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(errorMsg);
                        builder.setPositiveButton(Strings.get("ok"), (dialog, id) -> dialog.cancel());

                        AlertDialog alert = builder.create();
                        alert.show();

                    }, () -> {
                        Log.d(TAG, "finished sync, stopping refresh layout");
                        refreshLayout.setRefreshing(false);
                        // Once the sync completes, the list is rebuilt from the database.
                        this.show();
                    });
            // This goes into the application-wide collection, so clearing compositeDisposable in
            // onDestroyView does not cancel a sync that is still running.
            MyApplication.instance.disposables.add(disposable);
        });
        /**
         * click and longclick on cells
         */
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo listInfo = adapter.getListItem(position);
            // Items not marked clickable are ignored; a message item opens MessageActivity keyed
            // by the message uid.
            if (!listInfo.isClickable) return;
            if (listInfo instanceof MessagesListInfo) {
                Message message = ((MessagesListInfo)listInfo).message;
                Intent intent = new Intent(getActivity(), MessageActivity.class);
                intent.putExtra("extras_message_id", message.uid);
                this.startActivityForResult(intent, SHOW_MESSAGE_REQUEST);
            }
        });

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            ListInfo listInfo = adapter.getListItem(position);
            // Returning false leaves the long press unconsumed for such items; any other item
            // consumes it, even one that is not a message.
            if (!listInfo.isLongClickable) return false;
            if (listInfo instanceof MessagesListInfo) {
                AlertDialog.Builder deleteMessageDialog = new AlertDialog.Builder(getActivity());
                deleteMessageDialog.setMessage(R.string.dialog_delete_message_question);
                deleteMessageDialog.setPositiveButton(R.string.general_delete, (dialog, which) -> {
                    // The progress dialog opens before the delete starts and is dismissed in both
                    // the success handler and the error handler.
                    final ProgressDialog pd = ProgressDialog.show(this.getContext(), "", Strings.get("progress_delete_message"));
                    Message message = ((MessagesListInfo)listInfo).message;
                    Disposable deleteDisposable = ServiceLocator.getInstance().get(MessageSource.class).deleteMessageRX(message).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(success -> {
                                Log.d(TAG, "successfull return from delete: " + success);
                                pd.dismiss();
                                this.show();
                            }, error -> {
                                pd.dismiss();
                                new AlertDialog.Builder(this.getContext())
                                        .setTitle(Strings.get("dialog_delete_message_failure"))
                                        .setMessage(error.getMessage())
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            });
                    // Held in compositeDisposable, so leaving the view disposes a pending delete.
                    compositeDisposable.add(deleteDisposable);
                });
                deleteMessageDialog.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
                AlertDialog alert = deleteMessageDialog.create();
                alert.show();
            }
            return true;
        });
        /**
         * reload if there is a new message
         */
        Disposable disposable = ServiceLocator.getInstance().get(MessageSource.class).getSubject()
                .onErrorReturn(throwable -> new MessageSource.MessageEvent(new ArrayList<Message>(), "error"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(messageEvent -> {
                    Log.d(TAG, "messages refresh event in fragment");
                    this.show();
                }, error -> {
                });
        // An error from the message subject becomes one empty "error" event, so a failure causes
        // one last reload and ends the stream before reaching the empty error handler; show()
        // ignores the event's contents and rereads the database.
        this.compositeDisposable.add(disposable);
        /**
         * reload messages if account has changed
         */
        disposable = ServiceLocator.getInstance().get(AccountSource.class).getSubject()
                .filter(account -> {
                    // Only accounts marked ready trigger a reload, and an error in the account
                    // subject ends this stream silently.
                    return account.isReady;
                })
                .onErrorResumeNext(throwable -> Observable.empty())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(account -> {
                    Log.d(TAG, "account event in messages fragment. reload");
                    this.show();
                }, error -> {
                });
        this.compositeDisposable.add(disposable);

        return rootNode.view;
    }

    @Override
    public void onDestroyView() {
        // clear() disposes the subscriptions but leaves the CompositeDisposable usable, so a later
        // onCreateView can add new ones.
        this.compositeDisposable.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume also refreshes the list after returning from MessageActivity.
        this.show();
    }


    public void show() {
        List<ListInfo> events = new ArrayList<>();
        // lastKnownAccount must be set, because its role is read without a null check.
        Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
        // Names stay hidden unless the role is "myself", and even then under app_var "hap" when
        // there is more than one patient; for example, "myself" under "hap" shows names with one
        // patient and hides them with two.
        boolean hideName = true;
        if (account.role.equals("myself")) {
            if (Strings.get("app_var").equals("hap") && account.patients.size() > 1) {
                hideName = true;
            } else {
                hideName = false;
            }
        }
        boolean hide_color = false;
        if (Strings.get("app_var").equals("ains") || Strings.get("app_var").equals("hap")) hide_color = true;
        Log.d(TAG, "reloading messages from database");
        List<Message> messages = ServiceLocator.getInstance().get(MessageSource.class).loadAll();
        // An empty result shows a single centred header with the no-messages text in place of
        // message rows.
        if (messages.size() == 0) {
            Log.d(TAG, "no events!");
            HeaderListinfo headerListinfo = new HeaderListinfo();
            headerListinfo.subtitle = Strings.get("no_messages");
            headerListinfo.setCentered();
            events.add(headerListinfo);
        } else {
            Log.d(TAG, "new count: " + messages.size());
            for (Message msg : messages) {
                events.add(new MessagesListInfo(msg, (hideName), hide_color));
            }
        }

        this.adapter.setItems(events);
        this.adapter.notifyDataSetChanged();
    }

}
