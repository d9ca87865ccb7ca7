/*
 * Holds the signed-in user's profile, the patients with their contract statements, and the doctor,
 * plus the server calls that change this user's push token and email. The lookup helpers walk the
 * patients list, then each patient's contracts, and return the first match or null. The network
 * methods read the user id and token from the AccountInfo singleton, not from these fields. They
 * use one of two paths. The NetworkingService path posts an ActionResult whose "request" entry
 * holds the built parameters, and returns an ActionResult observable. The NetworkManager path
 * sends a PUT, parses the XML reply with FormTemplate, and turns any XMLHelper error into a thrown
 * exception or a posted AppMessageEvent.
 */
package com.elbetec.praxis_app.account.model;

import common.ActionResult;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import network.ParamsBuilder;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.core.services.RequestBuilder;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.XMLHelper;

import xml.FormTemplate;

import io.reactivex.rxjava3.schedulers.Schedulers;

import common.ServiceLocator;
import common.Strings;

import com.google.android.gms.appset.AppSetIdInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

public class Account
{
	private static final String TAG = "acc:";

	public Boolean isReady = false;
	public Boolean praxisVerified;
	public String firstName = "";
	public String lastName = "";
	public String email = "";
	public String token = "";
	public String birthDay = "";
	public String phone = "";
	public String password = "";
	public String role = "";
	public Boolean isPasswordSet = false;
	public Boolean isOVSAllowed = false;
	public Boolean isChatAllowed = false;
	public Boolean isOtvAllowed = false;
	public boolean isVerified = false;
	public boolean isConfirmed = false;
	public String pendingEmail = "";
	public String userId = "";
	public String mobile_id = "";
	public HashMap<String, String> props = new HashMap<String, String>();

	// properties
	public String properties = "";

	// doctor and patients list
	public Doctor doctor = null;
	/**
	 * Index 0 is treated as the default patient. The find methods below iterate this list without
	 * a null check; only getDefaultPatient recreates it when it is null.
	 */
	public List<Patient> patients = new ArrayList<>();

	/**
	 * Find patient and contract, given contract id.
	 * Returns both objects packed as pair
	 */
	public Pair<Patient, ContractStatement> findPatientContractById (String id)
	{
		// Patients are searched in list order, then their contracts, so with duplicate ids the
		// first one wins. A null id never equals a statement id, so it yields null.
		for (Patient p : patients) {
			for (ContractStatement cs : p.contracts)
				if (cs.id.equals(id))
					return Pair.create(p, cs);
		}
		return null;
	}

	/**
	 * find a contract statement for uPulse kid contract, and return a Pair<Patient, ContractStatement>
	 */
	public Pair<Patient, ContractStatement> findUEKidContract ()
	{
		// find patient with contract
		for (Patient p : patients) {
			// Only patients with this exact relationship text are searched. Their contract ids are
			// compared as strings, so a contract id of "02" would not match.
			if (p.relationship.equals("upluse_kid")) {
				// find a statement with contract id 2
				for (ContractStatement cs : p.contracts)
					if (cs.contractId.equals("2"))
						return Pair.create(p, cs);
			}
		}

		return null;
	}

	/**
	 * find a contract statement for uPulse patient contract, and return a Pair<Patient, ContractStatement>
	 */
	public Pair<Patient, ContractStatement> findUEPatientContract ()
	{
		// find patient with contract
		for (Patient p : patients) {
			if (p.relationship.equals("upluse_patient")) {
				// find a statement with contract id 3
				for (ContractStatement cs : p.contracts)
					if (cs.contractId.equals("3"))
						return Pair.create(p, cs);
			}
		}

		return null;
	}

	/**
	 * returns default patient
	 * if such doesn't exist, creates a new one and adds to list
	 */
	public Patient getDefaultPatient ()
	{
		// This lookup changes the account. On an empty list it appends a blank Patient, so later
		// searches and toString will see that patient.
		if (this.patients == null) this.patients = new ArrayList<>();
		if (this.patients.size() == 0) {
			Patient newPatient = new Patient();
			this.patients.add(newPatient);
		}
		return this.patients.get(0);
	}

	/**
	 * find patient by ID. Can be null if not found
	 */
	public Patient getPatientById (String id)
	{
		for (Patient p : patients) {
			// Only the first patient with an equal ID is returned. Every stored patient needs a
			// non-null ID here, because equals is called on it.
			if (p.ID.equals(id))
				return p;
		}
		return null;
	}

	/**
	 * get full name (firstname and lastname) of user
	 */
	public String getFullName ()
	{
		String fullName = firstName + " " + lastName;
		// Runs of whitespace collapse to one space and the ends are trimmed. For example, "Ann  "
		// and "Lee" give "Ann   Lee", which becomes "Ann Lee"; "" and "Doe" give " Doe", which
		// becomes "Doe".
		return fullName.replaceAll("\\s+", " ").trim();
	}

	@Override
	public String toString ()
	{
		String str = "Account [" + firstName + " " + lastName + " / " + email + " / " + userId + "] (role: " + role + ") ovs?: " + isOVSAllowed;
		// The patient lines are left out when the role is exactly "myself".
		if (!role.equals("myself")) {
			for (Patient p : patients)
				str += "\n" + p.toString();
		}

		if (doctor != null)
			str += "\nDoctor: " + doctor.toString();

		return str;
	}

	/**
	 * update push notification token on server
	 */
	public void updatePushToken (final String oneSignalToken)
	{
		// on a background scheduler: read the app set id, post the token, then report the result
		MyApplication.getAppSetIdObservable()
				.observeOn(Schedulers.io())
				.flatMap(idInfo -> buildPushTokenRequest(oneSignalToken, idInfo))
				.doOnNext(r -> reportPushTokenResult(oneSignalToken, r))
				.subscribe();
	}

	/**
	 * Builds the POST to patient_api/v1/mobiles with the token, the vendor id, the device info and
	 * two fixed values. The ActionResult starts in WAIT status and carries the parameters under
	 * "request". The returned source is what flatMap in updatePushToken subscribes to.
	 */
	private static ObservableSource<ActionResult> buildPushTokenRequest(String oneSignalToken, AppSetIdInfo idInfo)
	{
		// The vendor id joins three parts with underscores. For example, app_var "p", id "abc" and
		// scope 1 give "p_abc_1".
		String vendorId = Strings.get("app_var") + "_" + idInfo.getId() + "_" + idInfo.getScope();
		String deviceInfo = MyApplication.getDeviceInfo();

		ParamsBuilder b = new ParamsBuilder()
				.add("mobile[mobile_token]", oneSignalToken)
				.add("mobile[id_for_vendor]", vendorId)
				.add("mobile[device_info]", deviceInfo)
				.add("mobile[version_info]", "7778")
				.add("mobile[mobile_type]", "1");

		ActionResult request = new ActionResult("post_push_token", ActionResult.ResultStatus.WAIT);
		request.put("request", b.build());

		NetworkingService service = ServiceLocator.getInstance().get(NetworkingService.class);
		return service.performBackendRequestWith401ErrorHandling ("POST", "patient_api/v1/mobiles", "new_access_token", request);
	}

	/**
	 * Any status other than SUCCESS counts as failure. Success posts the token itself as the
	 * message description; failure posts the result's message.
	 */
	private static void reportPushTokenResult(String oneSignalToken, ActionResult r)
	{
		if (r.status == ActionResult.ResultStatus.SUCCESS) {
			AppMessageService messageService = ServiceLocator.getInstance().get(AppMessageService.class);
			messageService.post(new AppMessageEvent("push_token_updated").type("push").desc(oneSignalToken));
		} else {
			AppMessageService messageService = ServiceLocator.getInstance().get(AppMessageService.class);
			messageService.post(new AppMessageEvent("cannot_update_push_token").type("push").desc(r.message));
		}
	}

	/**
	 * update push token manually
	 */
	public void updatePushTokenOld (final String oneSignalToken)
	{
		// Older route: a PUT to patients/<userId>.xml that sends the registration id and token.
		// The reply is handled in the callback below, and the request only starts when perform()
		// is called at the end.
		Log.d(TAG, "updatePushToken OLD: " + oneSignalToken);
		final UserCredentials credentials = AccountInfo.getInstance().getCredentials();

		final HttpQueryBuilder qb = new HttpQueryBuilder()
				.param("patient[registration][registration_id]", oneSignalToken)
				.param("patient[token]", credentials.getToken());

		Log.d(TAG, "url: patients/" + credentials.getUserId() + ".xml");

		RequestBuilder man = NetworkManager.createRequest()
				.auth("patient")
				.method("put")
				.praxisUrl("patients/" + credentials.getUserId() + ".xml")
				.parameters(qb)
				.doNotLoadFromCacheOnFailure();
		man.useCallback(new NetworkManager.Callback() {
			@Override
			public void onResponse(String result)
			{
				// The reply has three outcomes. An XML error element posts a failure with its
				// message and code. A data/mobile_id node stores that id and posts success.
				// Anything else, including an unparsable body, ends in the generic response_error
				// failure.
				FormTemplate q = FormTemplate.parse(result);
				if (q != null) {
					XMLHelper.XmlException e = XMLHelper.responseError(q);
					if (e != null) {
						AppMessageService messageService = ServiceLocator.getInstance().get(AppMessageService.class);
						messageService.post(new AppMessageEvent("cannot_update_push_token").type("push").desc(e.getMessage()).code(e.code + ""));

						return;
					}

					FormTemplate data = q.child("data").child("mobile_id");
					if (data.exists()) {
						String newMobileId = data.value;
						Log.d(TAG, "got mobile id: " + newMobileId);
						// The credentials object is changed in place and then handed back to
						// AccountInfo, so later requests such as changeEmail read the new mobile
						// id from there.
						credentials.setMobileId(newMobileId);
						AccountInfo.getInstance().setCredentials(credentials);

						AppMessageService messageService = ServiceLocator.getInstance().get(AppMessageService.class);
						messageService.post(new AppMessageEvent("push_token_updated").type("push").desc(oneSignalToken));
						return;
					}
				}

				AppMessageService messageService = ServiceLocator.getInstance().get(AppMessageService.class);
				messageService.post(new AppMessageEvent("cannot_update_push_token").type("push").desc(Strings.get("response_error")));
			}

			@Override
			public void onFailure(Exception e) {
				// A network failure is logged, recorded as a Firebase event with the exception
				// message, and then posted like the other failures.
				Log.e(TAG, "cannot update push token: " + e.getMessage());
				Bundle b = new Bundle();
				b.putString("message", e.getMessage());
				FirebaseService firebaseService = ServiceLocator.getInstance().get(FirebaseService.class);
				firebaseService.logEvent("cannot_update_push_token_old", b);

				AppMessageService messageService = ServiceLocator.getInstance().get(AppMessageService.class);
				messageService.post(new AppMessageEvent("cannot_update_push_token").type("push").desc(e.getMessage()));
			}
		});
		man.perform();
	}

	/**
	 * send confirm email instructions to some email
	 */
	public Observable<ActionResult> sendInstructionTo (String _email)
	{
		Log.d(TAG, "sendInstructionTo: " + _email);

		// The check uses this account's own email, not the argument. The demo account gets an
		// immediate ERROR result, and no request is sent.
		if (this.email.trim().equalsIgnoreCase("test.user@demo.example"))
			return Observable.just(new ActionResult("error_no_internet_connection", ActionResult.ResultStatus.ERROR));

		// The server gets the target address and the client_id string resource.
		ParamsBuilder b = new ParamsBuilder();
		b.add("email", _email);
		b.add("client_id", Strings.get("client_id"));

		Log.d(TAG, "params: " + b.build());
		ActionResult request = new ActionResult("change_email");
		request.put("request", b.build());

		NetworkingService service = ServiceLocator.getInstance().get(NetworkingService.class);
		return service.performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/patients/send_confirmation_instructions", "new_access_token", request);
	}

	/**
	 * Sends the user id, token and verify code as a PUT to patients/email_verification.xml. The
	 * reply is mapped to a message text, so any thrown exception reaches the subscriber as an
	 * onError.
	 */
	public Observable<String> confirmEmail (final String code)
	{
		final UserCredentials credentials = AccountInfo.getInstance().getCredentials();

		final HttpQueryBuilder qb = new HttpQueryBuilder()
				.param("id", "" + credentials.getUserId())
				.param("patient[token]", credentials.getToken())
				.param("patient[verify_code]", code);

		return NetworkManager.createRequest().auth("patient")
				.method("put")
				.praxisUrl("patients/email_verification.xml")
				.parameters(qb)
				.doNotLoadFromCacheOnFailure()
				.performAsObservable()
				.map(httpResponse -> confirmEmailResponse(httpResponse));
	}

	private static String confirmEmailResponse(Response response) throws IOException
	{
		// The body is read once as a string. An IOException from reading it, or an XmlException
		// from a parsed error reply, fails the observable. Otherwise, including when parsing
		// returns null, the email_confirmed text is emitted.
		String result = response.body().string();

		FormTemplate q = FormTemplate.parse(result);
		if (q != null) {
			XMLHelper.XmlException e = XMLHelper.responseError(q);
			if (e != null) {
				throw e;
			}
		}

		return Strings.get("email_confirmed");
	}

	/**
	 * change email for current account
	 */
	public Observable<String> changeEmail (String _email)
	{
		// Unlike the two-argument overload, this one reports the demo account as an observable
		// error, not as an ERROR ActionResult.
		Log.d(TAG, "changeMail");

		// the demo account gets an error instead of a request
		if (this.email.trim().equalsIgnoreCase("test.user@demo.example"))
			return Observable.error(new RuntimeException(Strings.get("error_no_internet_connection")));

		final UserCredentials credentials = AccountInfo.getInstance().getCredentials();

		// This PUT also sends the mobile id that updatePushTokenOld saved into the credentials.
		final HttpQueryBuilder qb = new HttpQueryBuilder()
				.param("id", "" + credentials.getUserId())
				.param("mobile_id", "" + credentials.getMobileId())
				.param("patient[token]", credentials.getToken())
				.param("patient[pending_email]", _email);

		return NetworkManager.createRequest().auth("patient")
				.method("put")
				.praxisUrl("patients/change_email.xml")
				.parameters(qb)
				.doNotLoadFromCacheOnFailure()
				.performAsObservable()
				.map(httpResponse -> changeEmailResponse(_email, httpResponse));
	}

	private static String changeEmailResponse(String _email, Response response) throws IOException
	{
		// A reply with no body counts as success. Only a parsed error element turns the result
		// into an error.
		if (response.body() != null) {
			String result = response.body().string();

			FormTemplate q = FormTemplate.parse(result);
			if (q != null) {
				XMLHelper.XmlException e = XMLHelper.responseError(q);
				if (e != null) {
					throw e;
				}
			}
		}

		return Strings.format("confirmation_code_sent", new String[] {_email});
	}

	/**
	 * change email for current account AND password
	 */
	public Observable<ActionResult> changeEmail (String _email, String _password)
	{
		Log.d(TAG, "changeMail");

		// the demo account gets an error instead of a request
		if (this.email.trim().equalsIgnoreCase("test.user@demo.example"))
			return Observable.just(new ActionResult("error_no_internet_connection", ActionResult.ResultStatus.ERROR));

		// This overload asks for the current password, and posts it with the new email to
		// patients/login_data.
		ParamsBuilder b = new ParamsBuilder();
		b.add("patient[current_password]", _password);
		b.add("patient[email]", _email);

		ActionResult request = new ActionResult("change_email");
		request.put("request", b.build());

		NetworkingService service = ServiceLocator.getInstance().get(NetworkingService.class);
		return service.performBackendRequestWith401ErrorHandling("POST", "patient_api/v1/patients/login_data", "new_access_token", request);
	}
}
