/*
 * Main tabbed screen: it builds a tab bar and a page pager inside the inherited layout root, then
 * uses the last known account to send the user to relogin, a legacy-token exchange, password
 * setup, adding a patient or fixing insurance data. Subscriptions to the app-message, account,
 * keystore and connectivity streams keep the tabs, permission prompts and security-key popups in
 * step with later events. Two flags carry key-popup state between the keystore callback and
 * onResume. Permission and sub-screen answers come back through onRequestPermissionsResult and
 * onActivityResult, which can reopen the same screens until the user completes them.
 */
package com.elbetec.praxis_app.core.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.facebook.yoga.android.YogaLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elbetec.praxis_app.BuildConfig;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.InsuranceFactory;
import com.elbetec.praxis_app.account.activities.BackendInfoActivity;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.adapters.DefaultTabsProvider;
import com.elbetec.praxis_app.core.adapters.PageViewAdapter;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.settings.activities.PatientDataInputActivity;
import com.elbetec.praxis_app.settings.activities.SettingsChangeMailActivity;
import com.elbetec.praxis_app.settings.activities.SettingsPatientsActivity;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyActivity;
import com.elbetec.praxis_app.settings.activities.SettingsSetPasswordActivity;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.NotificationBuilder;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;
import com.elbetec.praxis_app.videochat.activities.OVSVideoActivity;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;
import network.ConnectivityService;
import de.monks.libs.layout.StyleManager;
import de.monks.libs.layout.LayoutNode;
import storage.PreferenceStore;

import static de.monks.libs.layout.LayoutUtils.dpToPx;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Relies on the inherited toolbar, layout root and disposables collection; most subscriptions made
 * here are added to that collection, while accountListener is kept in its own field.
 */
public class TabActivity extends ToolbarActivity {
	protected static final String TAG = "tab:";

	/**
	 * Decides which fragments and titles exist; filter() is re-run whenever the account becomes
	 * ready, and the adapter reads the same provider through its tabsProvider field.
	 */
	private DefaultTabsProvider tabs_provider;
	PageViewAdapter pageViewAdapter;
	public ViewPager pager;
	TabLayout tabLayout;
    /**
     * Subscription to account-type app messages, disposed explicitly in onDestroy rather than
     * through the shared collection.
     */
    private Disposable accountListener;
	/**
	 * Held so that a repeated insurance check can cancel the previous one before starting again.
	 */
	private Disposable insurancesDisposable;


	/**
	 * Makes the CANNOTDECRYPT popup appear at most once per activity instance, even if that state
	 * is reported again.
	 */
	private boolean keyMissingPopupAlreadyDisplayed = false;
	/**
	 * Set when a just-created key event arrives while the activity is not resumed; onResume shows
	 * the popup and clears it.
	 */
	private boolean needToDisplayJustCreatedPopup = false;

	public static final int PUSH_PERMISSION_REQUEST_CODE = 1234;
	public static final int PUSH_PERMISSION_REQUEST_CODE_2 = 1235;
	/**
	 * Only requested on API 33 and higher, and only until the user has declined push through the
	 * dialog in onRequestPermissionsResult.
	 */
	public static final String[] PERMISSIONS = {
			Manifest.permission.POST_NOTIFICATIONS,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tab screen is the top level, so the toolbar shows no up arrow.
		toolbar.setDisplayHomeAsUpEnabled(false);
		toolbar.setTitle(Strings.get("app_name"));
		toolbar.setHeight(dpToPx(44));

		tabs_provider = new DefaultTabsProvider();

		tabLayout = new TabLayout(this);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
		tabLayout.setTabTextColors(ColorStateList.valueOf(Color.WHITE));
		tabLayout.setElevation(dpToPx(4));

		StyleManager.getInstance().applyStyle(tabLayout, ".darkBar");

		// The tab bar has a fixed 38 dp height, while the pager below gets flex 1 and fills
		// whatever height remains.
		LayoutNode tabLayoutLayoutNode = new LayoutNode(tabLayout);
		root.appendChild(tabLayoutLayoutNode);
		tabLayoutLayoutNode.setHeight(dpToPx(38));

		pager = new ViewPager(this);
		// Keeps up to ten pages on each side of the current one alive, so switching tabs does not
		// rebuild their fragments.
		pager.setOffscreenPageLimit(10);
		pager.setPageMargin(20);
		pager.setId(122);

		LayoutNode pagerLayoutNode = new LayoutNode(pager);
		root.appendChild(pagerLayoutNode);
		pagerLayoutNode.setFlex(1.0f);

		pageViewAdapter = new PageViewAdapter(tabs_provider, getSupportFragmentManager());
		pager.setAdapter(pageViewAdapter);
		// Connects the tabs to the pager, so tab titles come from the adapter and selecting a tab
		// moves the pager.
		tabLayout.setupWithViewPager(pager);

		// An intent may name a tab by its fragment tag; an unknown tag leaves fr null, and the
		// pager stays on its first page.
		String tab_to_select = this.getIntent().getStringExtra("tab_to_open");
		Log.d(TAG, "tab_to_select: " + tab_to_select);

		if(tab_to_select != null) {
			// Posted for 200 ms so that it runs after onCreate has finished, and so after the tab
			// filtering below.
			pager.postDelayed(() -> {
				int position = -1;
				Fragment fr = pageViewAdapter.tabsProvider.getFragmentByTag(tab_to_select);
				if (fr != null) {
					position = pageViewAdapter.tabsProvider.getFragmentPosition(fr);
					pager.setCurrentItem(position);
				}
			}, 200);
			// The clear_notifications extra is read only when a tab was also requested.
			boolean clear_notifications = this.getIntent().getBooleanExtra("clear_notifications", false);
			if(clear_notifications){
				NotificationBuilder.getInstance().clearMessages();
			}
		}

		Log.d(TAG, "registering to events in Tabs");

		// The cached account is assumed to be non-null here; only its isReady flag is checked.
		Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
		AuthToken authToken = ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken();

		// When the account is not ready, the tabs stay unfiltered until the account_reloaded
		// message handled below reports a ready account.
		if(acc.isReady){
			Log.d(TAG, "acc is ready");

			tabs_provider.filter();
			pageViewAdapter.notifyDataSetChanged();

			if(!ServiceLocator.getInstance().get(AppMessageService.class).accountOnStart){
				ServiceLocator.getInstance().get(AppMessageService.class).accountOnStart = true;
			}

			// True once a legacy token has been exchanged, so a missing auth token afterwards
			// means relogin instead of another exchange.
			Boolean exchange_legacyToken_success = PreferenceStore.getPrefs().getBoolean("exchange_legacyToken_success", false);

			// Branches in order: no password leads to the password prompt; no auth token after an
			// earlier exchange or without a legacy token leads to relogin; no auth token with a
			// legacy token starts the exchange; otherwise verified accounts of the hap and kin
			// variants get patient checks. For example, authToken null, flag false and token "abc"
			// choose the exchange.
			if(!acc.isPasswordSet)  {
				checkIfCreateLoginNeeded();
			} else {
				if(authToken == null && (exchange_legacyToken_success || acc.token == null || acc.token.isEmpty())) {
					Intent i = new Intent(this, ReloginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					finish();
				}else if(authToken == null) {
					// The map step accepts only a SUCCESS status together with a token now present
					// in the service; every other outcome is rewritten to ERROR, so the subscriber
					// handles both kinds of failure the same way.
					Disposable disposable = ServiceLocator.getInstance().get(AuthTokenService.class).exchangeLegacyTokenForNew(acc.token)
							.map(res -> {
								if(res.status == ActionResult.ResultStatus.SUCCESS && ServiceLocator.getInstance().get(AuthTokenService.class).getAuthToken() != null) {
									// Clears the legacy token and stores the success flag, so
									// later starts without an auth token go to relogin instead of
									// exchanging again.
									acc.token = "";
									PreferenceStore.getPrefs().edit().putBoolean("exchange_legacyToken_success", true).apply();
									Log.d(TAG, "exchange the legacyToken for new SUCCESS");
								}else{
									res.status = ActionResult.ResultStatus.ERROR;// forcing error
								}
								return res;
							}).observeOn(AndroidSchedulers.mainThread()).subscribe(newT->{
								// A 404 code clears application state and restarts at the launch
								// screen; any other error shows a dialog whose button ends the
								// process.
								if(newT.status == ActionResult.ResultStatus.ERROR) {
									Integer code = (Integer) newT.getData("code");
									if(code != null && code == 404) {
										MyApplication.instance.clear();
										Intent restartIntent = new Intent(this, LaunchActivityII.class);
										restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(restartIntent);
									}else {
										AlertDialog.Builder builder = new AlertDialog.Builder(this);
										builder.setTitle("CELT Fehler");
										builder.setMessage(Strings.get("cannot_exchange_legacy_token"));
										builder.setPositiveButton(Strings.get("ok"), (dialog, id) -> {
											android.os.Process.killProcess(android.os.Process.myPid());
											dialog.cancel();
										});
										builder.show();
									}
								}
							});
					disposables.add(disposable);
				}
				else if(acc.isVerified && (Strings.get("app_var").equals("hap") || Strings.get("app_var").equals("kin"))) {
					// A patient must be added when the list is empty or holds a single entry that
					// is null or has an empty ID, e.g. one patient with ID "".
					if(acc.patients.size() < 1 || (acc.patients.size() == 1 && (acc.patients.get(0) == null || acc.patients.get(0).ID.isEmpty()))) {
						goToAddPatientActivity();
					}else {
						checkIfInsuranceNumberNeeded(acc);
					}
				}
			}
			// Runs for every ready account, whichever branch was taken above, including after the
			// relogin branch has called finish().
			ServiceLocator.getInstance().get(CryptoService.class).encryptPrivateKeysIfNeeded();
		} else {
			Log.d(TAG, "acc is NOT ready");
		}
		// attach the listener in any case
		accountListener = ServiceLocator.getInstance().get(AppMessageService.class).getSubject()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(appMessageEvent -> {
					// Only account-type events are handled here; the message decides whether to
					// restart, re-filter the tabs, relogin or open the backend info screen.
					if(appMessageEvent.type.equals("account")) {
						if (appMessageEvent.message.equals("account_deleted")) {
							MyApplication.instance.clear();
							Intent restartIntent = new Intent(this, LaunchActivityII.class);
							restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(restartIntent);
							return;
						}
						if (appMessageEvent.message.equals("account_reloaded")) {
							Account reloadedAccount = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
							if(reloadedAccount.isReady) {
								if(!reloadedAccount.isPasswordSet)
									checkIfCreateLoginNeeded();
								tabs_provider.filter();
								pageViewAdapter.notifyDataSetChanged();
							}
						}
						if(appMessageEvent.message.equals("401_error")) {
							Account currentAccount = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
							// acc is the account captured when onCreate ran, while currentAccount
							// is read fresh, so relogin needs the original legacy token empty and
							// the current account ready.
							if (acc.token.isEmpty() && currentAccount.isReady) {
								Intent i = new Intent(this, ReloginActivity.class);
								startActivity(i);
							}
						}
						if(appMessageEvent.message.equals("410_error")) {
							Intent intent = new Intent(this, BackendInfoActivity.class);
							intent.putExtra("error_code", appMessageEvent.message);
							startActivity(intent);
						}
						if(appMessageEvent.message.equals("503_error")) {
							Intent intent = new Intent(this, BackendInfoActivity.class);
							intent.putExtra("error_code", appMessageEvent.message);
							intent.putExtra("error_message", appMessageEvent.description);
							startActivity(intent);
							// Unlike the 410 case, a 503 also finishes this screen, so it is not
							// left behind the info screen.
							finish();
						}
					}
				}, error -> {
					// An error ends this subscription, so later account messages are no longer
					// handled by it.
					Log.d(TAG, "some error by app messages: " + error.getMessage());
				}, () -> {
					Log.d(TAG, "account properties listener finished");
				});

		// Starts keystore state handling and remote key-status polling tied to connectivity.
		setupKeystoreEvents();


		attachLayoutListeners();

		// it is like "setContentView" but without bad additional stuff
		addContentView(root.view, new YogaLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		// Every account emission re-runs the permission checks; the cast expects the subject to
		// emit Account objects.
		Disposable disposable = ServiceLocator.getInstance().get(AccountSource.class).getSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(newT -> {
			Account account = (Account) newT;
			Log.d(TAG, "got account by news update");
			askNeededPermissions(account);
		});
		disposables.add(disposable);

		// A second subscription to the same message stream handles feature events; ovs_changed
		// resets the stored push decline so notifications are requested again.
		Disposable appMessageEventDisposable = ServiceLocator.getInstance().get(AppMessageService.class).getSubject().observeOn(AndroidSchedulers.mainThread())
				.subscribe(appMessageEvent -> {
					Log.d(TAG, "appMessageEvent.type: " + appMessageEvent.type);
					if (appMessageEvent.type.equals("feature")) {
						Log.d(TAG, "appMessageEvent.message: " + appMessageEvent.message);
						if (appMessageEvent.message.equals("ovs_changed")) {
							PreferenceStore.getPrefs().edit().putBoolean("user_declined_push", false).apply();
							Account account = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
							askNeededPermissions(account);

						}
					}
				}, error -> {
					Log.e(TAG, "error by updating account in praxisfragment: " + error.getMessage());
				}, () -> {
				});
		disposables.add(appMessageEventDisposable);

		// Each tab change triggers a sync of app messages.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int pos) {
				Log.d(TAG, "selected tab: " + tabs_provider.getTabTitle(pos));
				ServiceLocator.getInstance().get(AppMessageService.class).sync();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Stores the running version code whenever it differs from the stored one; with the
		// default of 0 a first run always writes it.
		int lastVersion = PreferenceStore.getPrefs().getInt("pa_older_version", 0);
		int privateVersion = BuildConfig.VERSION_CODE;
		if (privateVersion != lastVersion) {
			PreferenceStore.getPrefs().edit().putInt("pa_older_version", privateVersion).apply();
		}
	}


	/**
	 * Reads the date the user last skipped the set-password question, in the format dd.MM.yyyy
	 * HH:mm:ss; with no date (null after parsing) or a gap of more than six whole days it opens
	 * the password screen. For example, a skip seven days ago gives diff 7 and opens it, while six
	 * days gives diff 6 and does not.
	 */
	private void checkIfCreateLoginNeeded(){
		Date dateQ = DateHelper.parse(PreferenceStore.getPrefs().getString("dateSetPasswordQuestion", ""), "dd.MM.yyyy HH:mm:ss", Locale.GERMANY, null);
		if(dateQ != null) {
			Date now = new Date(); // Always the current date
			Log.d(TAG, "there is date: " + dateQ + " now is: " + now);
			long diff = DateHelper.getDateDiff(dateQ, now, TimeUnit.DAYS);
			Log.d(TAG, "diff is " + diff + " days");
			if(diff > 6) {
				Intent intent = new Intent(this, SettingsSetPasswordActivity.class);
				startActivity(intent);
			}
		}else {
			Log.d(TAG, "threre is no skip date set, ask for login create");
			Intent intent = new Intent(this, SettingsSetPasswordActivity.class);
			startActivity(intent);
		}
	}


	/**
	 * we check:
	 * if there is an insurance ID in the account, we check whether the insurance is private
	 */
	private void checkIfInsuranceNumberNeeded(Account acc){

		// The kin_at variant never asks for insurance data.
		if (Strings.get("app_var").equals("kin_at")) {
			return;
		}

		// delete() only removes the old subscription from the collection without disposing it, so
		// it is disposed separately before a new one starts.
		if (insurancesDisposable != null) {
        	disposables.delete(insurancesDisposable);
			if (!insurancesDisposable.isDisposed())
            	insurancesDisposable.dispose();
        }
		InsuranceFactory.patientInsurance = true;
		// The map returns the ID of the first patient needing an insurance update, or "" for none.
		// A patient with no birthday, or born less than 28 days ago, ends the whole search with
		// "", so later patients are not checked; e.g. [10-day-old, adult without insurance] yields
		// "".
		insurancesDisposable = Insurance.getObservable().map(list -> {
			for (Patient pat : acc.patients) {
				Date d = pat.getBirthdayAsDate();
				if (d == null)
					return ""; // better be safe than sorry
				Date patientAccessDay = DateHelper.addDays(d, 28);
				if (patientAccessDay.after(new Date()))
					return "";
				if(pat.insuranceId == null || pat.insuranceId.isEmpty())
					return pat.ID;
				// special insurance we have to add to profile
				if(pat.insuranceId.equals("218") || pat.insuranceId.equals("210"))
					return pat.ID;
				// check if it is private insurance
				if (pat.insuranceNumber.isEmpty()) {// do the check only if whe have no number
					// Only an insurance whose id matches and whose isPrivate text is "false"
					// triggers the update; if no insurance matches, the loop moves on to the next
					// patient.
					for (Insurance ins: (List<Insurance>)list) {
						if (ins.id.equals(pat.insuranceId)) {
							if (ins.isPrivate.equals("false")) {
								return pat.ID;
							}
						}
					}
				}
			}
			return "";
		}).observeOn(AndroidSchedulers.mainThread())
				.subscribe(unsafe -> {
					// An empty string means no patient needs changes; errors are sent to
					// Crashlytics instead of being shown.
					String id = (String) unsafe;
					if (!id.isEmpty())
						// we should get redirect to the user profile requesting a better/correct data
						goToEditPatientActivity(id);
				}, error -> {
					FirebaseCrashlytics.getInstance().recordException(error);
				});
		disposables.add(insurancesDisposable);
	}

	/**
	 * Started for a result; onActivityResult reopens this screen until it returns RESULT_DONE, so
	 * the user cannot skip adding a patient.
	 */
	private void goToAddPatientActivity(){
		Toast.makeText(this, "Bitte fügen Sie mindestens ein Patientenprofil hinzu", Toast.LENGTH_LONG).show();
		startActivityForResult(new Intent(this, PatientDataInputActivity.class), PatientDataInputActivity.FORCE_ADD_PATIENT);
	}
	/**
	 * The patient ID travels as extra_children along with a flag asking the form to require
	 * insurance data; no result is awaited.
	 */
	private void goToEditPatientActivity(String forPatientId){
		Toast.makeText(this, Strings.get("insurance_update"), Toast.LENGTH_LONG).show();
		Intent intent = new Intent(this, PatientDataInputActivity.class);
		intent.putExtra("extra_children", forPatientId);
		intent.putExtra("update_insurance_required", true);
		startActivity(intent);
	}

	private void goToConfirmEmail(){
	}

	/**
	 * The push request depends only on the user_declined_push flag; the later return on
	 * user_declines_ovs_permisson skips only the OVS checks that follow it.
	 */
	private void askNeededPermissions(Account account){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			Boolean user_declined_push = PreferenceStore.getPrefs().getBoolean("user_declined_push", false);
			if (!user_declined_push)
				requestPermissions(PERMISSIONS, PUSH_PERMISSION_REQUEST_CODE);
		}

		if (PreferenceStore.getPrefs().getBoolean("user_declines_ovs_permisson", false))
			return;
		// first check OVS fullscreen permission
		if (account.isReady && account.isOVSAllowed) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// canUseFullScreenIntent exists from API 34, so older devices skip the full-screen
			// prompt.
			if(Build.VERSION.SDK_INT >= 34){
				if (!notificationManager.canUseFullScreenIntent()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(Strings.get("permissions_needed"));
					builder.setMessage(Strings.get("fullscreen_intent_permissions"));
					builder.setNegativeButton(Strings.get("vs_permissions_decline"), null);
					builder.setPositiveButton(Strings.get("grant_permissions"), (dialog, which) -> {
						//Open the specific App Info page:
						Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
						// The settings page is scoped to this package through a package: data URI.
						intent.setData(Uri.fromParts("package", getPackageName(), null));
						startActivity(intent);
					});
					builder.show();
				}
			}
			// check permission to open child activity
			if (account.doctor != null && !account.doctor.hasNewOVS)
				if (!MyApplication.instance.isPermitted(OVSVideoActivity.getMandatoryPermissions())) {
					// request new permissions
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(Strings.get("ovs_internal_permissions"));
					builder.setPositiveButton(Strings.get("Erteilen"), (dialog, which) -> {
						requestPermissions(OVSVideoActivity.getMandatoryPermissions(), 1236);
					});
					// Choosing later stores a decline, and from then on askNeededPermissions
					// returns before both OVS checks.
					builder.setNegativeButton(Strings.get("Später"), (dialog, which) -> {
						PreferenceStore.getPrefs().edit().putBoolean("user_declines_ovs_permisson", true).apply();
						dialog.cancel();
					});
					builder.show();
				}
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// we check if it is needed to show popup
		if (needToDisplayJustCreatedPopup) {
			Log.d(TAG, "KeystoreService: needToDisplayJustCreatedPopup onResume");
			showJustCreatedKeyPopup();
			needToDisplayJustCreatedPopup = false;
		}
		Account acc = ServiceLocator.getInstance().get(AccountSource.class).lastKnownAccount;
		if (acc.isReady && !acc.isVerified){
			Log.d(TAG, "goToConfirmEmail onResume");
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "on pause");
		super.onPause();
	}

	/**
	 * listen to keystore service events
	 */
	private void setupKeystoreEvents() {
		// listen for keystore events
		KeystoreService keyStore = ServiceLocator.getInstance().get(KeystoreService.class);

		// Events with the same state as the previous one are dropped even if justCreated differs;
		// there is no observeOn, so the handler runs on the thread that emits.
		Disposable disposable = keyStore.getSubject()
				.distinctUntilChanged((KeystoreService.Event previous, KeystoreService.Event current) -> {
					return previous.state == current.state;
				})
				.subscribe(event -> {
					// Decides whether a just-created key popup can be shown now or must wait for
					// onResume.
					boolean resumed = this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
					Log.d(TAG, "KeystoreService: got keystore event! active? " + resumed);

					if (event.state == KeystoreService.State.OK) {
						// we display popup if the QR code was not saved yet
						Log.d(TAG, "KeystoreService: state OK");
						// In OK state the security-key screen is opened each time until
						// qrcode_already_saved becomes true.
						if (!PreferenceStore.getPrefs().getBoolean("qrcode_already_saved", false)) {
							showCreatedKeyPopup();
						}
					} else if (event.state == KeystoreService.State.OKOLD) {
						Log.d(TAG, "KeystoreService: state OKOLD");
						// A key just created on this device shows the info popup, now or deferred,
						// and marks a sync as required; an older key cancels any pending popup.
						if (event.justCreated) {
							// it was just created on this device
							// we display popup with info about it
							Log.d(TAG, "KeystoreService: showing just created key popup");
							if (resumed)
								showJustCreatedKeyPopup();
							else
								needToDisplayJustCreatedPopup = true;
							// we also need to sync
							PreferenceStore.getPrefs().edit().putBoolean("lzd_sync_required", true).apply();
						} else {
							needToDisplayJustCreatedPopup = false;
						}
					} else if (event.state == KeystoreService.State.CORRUPT) {
						Log.d(TAG, "KeystoreService: state CORRUPT");
					} else if (event.state == KeystoreService.State.CORRUPTOLD) {
						Log.d(TAG, "KeystoreService: state CORRUPTOLD");
					} else if (event.state == KeystoreService.State.CANNOTDECRYPT) {
						Log.d(TAG, "KeystoreService: state CANNOTDECRYPT");
						if (!keyMissingPopupAlreadyDisplayed) {
							keyMissingPopupAlreadyDisplayed = true;
							Log.d(TAG, "displaying popup");
							showSecurityKeyMissingPopup();
						}
					} else if (event.state == KeystoreService.State.CANNOTDECRYPTOLD) {
						Log.d(TAG, "KeystoreService: state CANNOTDECRYPTOLD");
					} else if (event.state == KeystoreService.State.SECRETKEYMISSING) {
						Log.d(TAG, "KeystoreService: state SECRETKEYMISSING");
					} else if (event.state == KeystoreService.State.SECRETKEYPRESENT) {
						Log.d(TAG, "KeystoreService: state SECRETKEYPRESENT");
					}
				});
		disposables.add(disposable);

		// we also need to listen for connectivity status updates
		disposable = ServiceLocator.getInstance().get(ConnectivityService.class).getStatusUpdates()
				.switchMap(result -> {
					if (result.isSuccessful()) {
						// we start an interval "loop", but since the task is wrapped into timeout,
						// only the first iteration will happen. this makes sure the task fails if no response is received in a minute
						return Observable.interval(3L, 60L, TimeUnit.SECONDS);
					} else
						return Observable.never();
				})
				.throttleFirst(59, TimeUnit.SECONDS)
				.subscribe(newT -> {
					KeystoreService keystoreService = ServiceLocator.getInstance().get(KeystoreService.class);
					keystoreService.checkRemoteStatus();
				});
		disposables.add(disposable);
	}

	/**
	 * Reorder-to-front brings an existing security-key screen forward instead of stacking a new
	 * one on repeated OK events.
	 */
	private void showCreatedKeyPopup() {
        Intent intent = new Intent(this, SettingsSecurityKeyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

	/**
	 * The popup opens only when a QR code is available, while both status checks run whenever the
	 * service is found.
	 */
	private void showJustCreatedKeyPopup() {
		KeystoreService keyStore = ServiceLocator.getInstance().get(KeystoreService.class);
		if (keyStore != null) {
			if (keyStore.keyAsQRCode() != null) {
				Intent intent = new Intent(this, KeyCreatedPopupActivity.class);
				startActivity(intent);
			}

			// we do also need to check key against backend and user against "qr" state
			keyStore.checkStatus();
			keyStore.checkRemoteStatus();
		}
	}

	private void showSecurityKeyMissingPopup() {
		Intent intent = new Intent(this, KeyMissingPopupActivity.class);
		startActivity(intent);
	}

	/**
	 * called when the user answered a permission request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(TAG, "onRequestPermissionsResult is called");

		// Only the push request code is handled; a denial, or a cancelled request with empty
		// arrays, shows a dialog whose decline button stores user_declined_push and whose accept
		// button opens the app notification settings.
		if (requestCode == PUSH_PERMISSION_REQUEST_CODE) {
			Log.d(TAG, "onRequestPermissionsResult: result for PUSH PERMISSON");
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "onRequestPermissionsResult: PUSH PERMISSON granted");
			} else {
				Log.d(TAG, "onRequestPermissionsResult: PUSH PERMISSON denied");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(Strings.get("allow_push_confirm"));
				builder.setNegativeButton(Strings.get("declines_push"), (dialog, which) -> {
					PreferenceStore.getPrefs().edit().putBoolean("user_declined_push", true).apply();
					dialog.cancel();

				});

				builder.setPositiveButton(Strings.get("JA"), (dialog, id) -> {
					dialog.cancel();
					Intent i = new Intent();
					i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					startActivity(i);
				});
				builder.show();
			}
		}
	}
	@Override
	protected void onDestroy() {
		Log.d(TAG, "UNregistering in Tabs");
		// Only this subscription is disposed here; the others were added to the inherited
		// disposables collection.
		if (accountListener != null && !accountListener.isDisposed())
			accountListener.dispose();
		super.onDestroy();
	}

	/**
	 * the check permission procedure to ask user to grant overlay floating message
	 **/
	public void checkPermission() {
		// Overlay permission is granted on a system settings page; its result comes back to
		// onActivityResult, which may call this method again.
		if (!Settings.canDrawOverlays(this)) {
			Toast.makeText(this, "Bitte aktivieren Sie diese Funktion für die App "+Strings.get("app_name"), Toast.LENGTH_LONG).show();
			startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName())), OVSLobbyActivity.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
		}
	}

	/**
	 * check what was choice in the permission procedure
	 **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the overlay permission is still missing, the yes button calls checkPermission again,
		// so the prompt repeats until it is granted or the user picks the reminder option.
		if (requestCode == OVSLobbyActivity.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
			if (!Settings.canDrawOverlays(this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(Strings.get("allow_app_foreground_confirm"));
				builder.setPositiveButton(Strings.get("JA"), (dialog, id) -> {
					checkPermission();

					dialog.cancel();
				});
				builder.setNegativeButton(Strings.get("vs_permissions_reminder"), (dialog, id) -> {
					dialog.cancel();
				});

				builder.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(Strings.get("vs_permissions_dialog"));

				builder.setPositiveButton(Strings.get("ok"), (dialog, id) -> {
					dialog.cancel();
				});

				builder.show();
			}

		} else if(requestCode == PatientDataInputActivity.FORCE_ADD_PATIENT) {
			// Any result other than RESULT_DONE reopens the add-patient form, keeping the user
			// there until a patient exists.
			if(resultCode != PatientDataInputActivity.RESULT_DONE)
				goToAddPatientActivity();
		} else if(requestCode == PatientDataInputActivity.FORCE_ADD_INSURANCE_NR) {
			// Without an insurance number the user is sent to the patient settings list instead of
			// back to the form.
			if(resultCode != PatientDataInputActivity.RESULT_DONE) {
				Toast.makeText(this, "Bitte fügen Sie die Versichertennumer hinzu", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(this, SettingsPatientsActivity.class);
				startActivity(intent);
			}
		} else if(requestCode == SettingsChangeMailActivity.FORCE_CONFIRM_EMAIL) {
			if(resultCode != 322) {
				Log.d(TAG, "goToConfirmEmail onActivityResult");
				goToConfirmEmail();
			}
		}
	}

	@Override
	protected void onLayoutChange(int width, int height) {
		super.onLayoutChange(width, height);
		// The layout tree is recalculated and applied to the views with the new root size on every
		// size change, as well as on the first pass below.
		root.calculateLayout(width, height);
		root.apply();
	}

	@Override
	protected void onFirstLayoutPass(int width, int height) {
		super.onFirstLayoutPass(width, height);
		root.calculateLayout(width, height);
		root.apply();
	}

}
