/*
 * Shows a scanned code stored for the selected patient or the account holder as a QR image with a
 * table of fields read from it, and lets the user scan a replacement. On create, each ready
 * account from AccountSource becomes an ActionResult holding "acc" and "pat". The latest
 * KeystoreService event supplies the key that decrypts the patient's properties, and a
 * "corona_code" entry, if present, is rendered by showCertificate. Scanning passes through a
 * permission check, QRScanController and onActivityResult, which encrypts the new code into the
 * patient's properties and writes them back through AccountSource before showSaveResult reports
 * the outcome. The ActionResult map carries state along each Rx chain under the keys "acc", "pat",
 * "key" and "code".
 */
package com.elbetec.praxis_app.corona.controller;

import com.upokecenter.cbor.CBORObject;

import COSE.Message;
import COSE.Sign1Message;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.QRScanController;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.Base45;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.Zlib;
import com.elbetec.praxis_app.utils.qrcode.Writer;

import common.ActionResult;
import common.ServiceLocator;
import common.Strings;

import de.monks.libs.layout.LabelView;
import de.monks.libs.layout.LayoutNode;

import java.nio.charset.StandardCharsets;

import com.google.zxing.common.BitMatrix;

import codec.Base64Codec;
import de.monks.libs.layout.LayoutUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;
import json.JsonObject;

public class VaccertUserController extends ToolbarActivity {
	/**
	 * Request code matched in onRequestPermissionsResult so the scan resumes once the QR scan
	 * permissions are answered.
	 */
	private static final int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;
	private GreenButton scanQRBtn;
	protected static final String TAG = "crn:";
	/**
	 * Empty means no patientId extra was passed; both result builders then choose the default
	 * patient or a patient built from the account.
	 */
	private String patientId = "";
	private ProgressDialog progressDialog;


	/**
	 * Encodes the UTF-8 bytes of the text into a module matrix and paints one pixel per module,
	 * black for set and white for clear. The bitmap is therefore only as large as the matrix, and
	 * showCertificate scales it up. Any exception during encoding yields null.
	 */
	private Bitmap keyAsQRCode(String key) {
		Writer qrWriter = new Writer();
		try {
			BitMatrix result = qrWriter.encode(key.getBytes(StandardCharsets.UTF_8));
			int width = result.getWidth();
			int height = result.getHeight();
			Log.d(TAG, "got image: " + width + "x" + height);

			Bitmap qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					qrBitmap.setPixel(x, y, result.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			return qrBitmap;
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Clears the busy state set in onActivityResult, then shows either the localized error message
	 * named by result.message or a success message.
	 */
	private void showSaveResult(ActionResult result) {
		scanQRBtn.setBusy(false);
		if (result.status == ActionResult.ResultStatus.ERROR) {
			DialogHelper dlg = new DialogHelper(VaccertUserController.this, Strings.get("error"), Strings.get(result.message),Strings.get("ok"), null);
		} else {
			DialogHelper dlg = new DialogHelper(VaccertUserController.this, "", Strings.get("corona_save_success"),
					Strings.get("ok"), null);
		}
	}

	/**
	 * Chooses the patient a scanned code is written to. With no patientId, the default patient is
	 * used when the userPossibleRoles string is empty. Otherwise a patient is built from the
	 * account's names and properties and given the ID "I", which savePatientProperties uses to
	 * write back to the account itself. An unknown patientId falls back to the default patient.
	 * Status starts as WAIT so later steps can tell it apart from ERROR.
	 */
	private ActionResult buildAccountResult(Account account) {
		ActionResult r = new ActionResult("", ActionResult.ResultStatus.WAIT);
		r.put("acc", account);
		if (patientId.equals("")) {
			if (Strings.get("userPossibleRoles").isEmpty())
				r.put("pat", account.getDefaultPatient());
			else {
				//create a fake patient from the account, marked with the ID "I"
				Patient fakePatient = new Patient();
				fakePatient.firstName = account.firstName;
				fakePatient.lastName = account.lastName;
				fakePatient.ID = "I";
				fakePatient.properties = account.properties;
				r.put("pat", fakePatient);
			}
		} else {
			Patient p = account.getPatientById(patientId);
			if (p != null)
				r.put("pat", p);
			else
				r.put("pat", account.getDefaultPatient());
		}
		return r;
	}

	/**
	 * Starts the scanner at once when permitted; otherwise onRequestPermissionsResult starts it
	 * after the request is answered.
	 */
	private void onScanButtonClick(View v) {
		if (!MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS))
			requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
		else
			startQRScan();
	}

	/**
	 * Makes the same patient choice as buildAccountResult, but the account-derived patient gets no
	 * "I" ID, because this result is never passed to savePatientProperties.
	 */
	private ActionResult buildDisplayResult(Account account) {
		Log.d(TAG, "crn: account in user controller");
		ActionResult r = new ActionResult("", ActionResult.ResultStatus.WAIT);
		r.put("acc", account);
		if (patientId.equals("")) {
			if (Strings.get("userPossibleRoles").isEmpty())
				r.put("pat", account.getDefaultPatient());
			else {
				//create a fake patient from the account that carries the account's properties
				Patient fakePatient = new Patient();
				fakePatient.firstName = account.firstName;
				fakePatient.lastName = account.lastName;
				Log.d("fakePatient", fakePatient.firstName + " " + fakePatient.lastName);
				fakePatient.properties = account.properties;
				r.put("pat", fakePatient);
			}
		} else {
			Patient p = account.getPatientById(patientId);
			if (p != null)
				r.put("pat", p);
			else
				r.put("pat", account.getDefaultPatient());
		}
		return r;
	}

	/**
	 * Runs for each account result paired with the latest keystore event. With a usable key, the
	 * patient's encrypted properties are decrypted and parsed as JSON, and a failed decrypt parses
	 * "{}" instead. A present "corona_code" value is stored under "code", which showCertificate
	 * checks. An unusable key turns the result into an ERROR whose message is a string key that
	 * showLoadError localizes.
	 */
	private static ActionResult loadSavedCode(ActionResult a, KeystoreService.Event e) {
		if (e.canBeUsed()) {
			byte[] key = ServiceLocator.getInstance().get(KeystoreService.class).secureKey;
			a.put("key", key);
			Patient pat = (Patient) a.get("pat");
			Log.d(TAG, "got pat in user: " + pat.properties);
			Base64Codec.DecryptResult decrypt = Base64Codec.decrypt(pat.properties, key);
			JsonObject json = JsonObject.parse(decrypt != null ? decrypt.getText() : "{}");
			String code = json.get("corona_code").asString();
			if (code != null) a.put("code", code);
		} else {
			a.status = ActionResult.ResultStatus.ERROR;
			a.message = "corona_cannot_get_symmetric_key";
		}
		return a;
	}

	/**
	 * Closes the activity after the error dialog is confirmed but still forwards the result, so
	 * the chain reaches showCertificate, which skips ERROR results.
	 */
	private ActionResult finishOnDialogClose(ActionResult r, DialogHelper.ClickType ct) {
		finish();
		return r;
	}

	/**
	 * Error results wait for the dialog's positive button before passing on; all other results
	 * pass on at once.
	 */
	private ObservableSource<ActionResult> showLoadError(ActionResult result) {
		if (result.status == ActionResult.ResultStatus.ERROR) {
			return new DialogHelper(VaccertUserController.this, Strings.get("error"), Strings.get(result.message),
							Strings.get("ok"), null).getOnlyPositiveObservable()
					.map(cl -> finishOnDialogClose(result, cl));
		} else {
			return Observable.just(result);
		}
	}

	/**
	 * Writes the updated properties back only when no earlier step failed. The account holder
	 * ("myself" role) and the account-derived patient with ID "I" are saved through update on the
	 * account, and in the "I" case the properties are first copied onto it. Other patients are
	 * saved through updatePatient. Error results go straight on to showSaveResult.
	 */
	private static ObservableSource<ActionResult> savePatientProperties(ActionResult a) {
		if (a.status != ActionResult.ResultStatus.ERROR) { // no error from before? -> write encrypted properties to patient entry
			Patient pat = (Patient) a.get("pat");
			Account acc = (Account) a.get("acc");
			if (acc.role.equals("myself") || pat.ID.equals("I"))     //if patient is the account itself call update
			{
				if (pat.ID.equals("I")) acc.properties = pat.properties;
				return ServiceLocator.getInstance().get(AccountSource.class).update(acc, a);
			} else        // if patient is not the account itself call updatePatient to set the new properties in the correct patient-cell
				return ServiceLocator.getInstance().get(AccountSource.class).updatePatient(pat, a);
		} else
			return Observable.just(a);
	}

	/**
	 * Merges the scanned text into the patient's decrypted JSON under "corona_code", replacing any
	 * earlier value while keeping other entries, then re-encrypts with the keystore key. A failed
	 * decrypt starts from an empty object, so only the new code remains. Each failure sets ERROR
	 * with a message key that showSaveResult localizes.
	 */
	private static ActionResult storeScannedCode(String qrCode, ActionResult a, KeystoreService.Event e) {
		if (e.canBeUsed()) { // we can save
			byte[] key = ServiceLocator.getInstance().get(KeystoreService.class).secureKey;
			a.put("key", key);
			Patient pat = (Patient) a.get("pat");
			Base64Codec.DecryptResult decrypt = Base64Codec.decrypt(pat.properties, key);
			JsonObject json = JsonObject.parse(decrypt != null ? decrypt.getText() : "{}");
			json.put("corona_code", qrCode);         // replace old code
			Base64Codec.EncryptResult save = Base64Codec.encrypt(json.toString(), key);
			if (save != null) {
				pat.properties = save.getEncoded();
				a.put("pat", pat);
			} else {
				a.status = ActionResult.ResultStatus.ERROR;
				a.message = "corona_cannot_encrypt";
			}
		} else {
			a.status = ActionResult.ResultStatus.ERROR;
			a.message = "corona_cannot_get_symmetric_key";
		}
		return a;
	}

	/**
	 * Used as a filter so that accounts which are not ready never reach the display chain.
	 */
	private static boolean isAccountReady(Account acc) {
		return acc.isReady;
	}

	/**
	 * Acts only on result code 1 with a non-null intent and a "qr_code_result" extra; the request
	 * code is not checked. The chain marks the button busy and takes the last ready account, then
	 * does its work on an IO thread. It attaches the latest keystore event, which withLatestFrom
	 * drops if the keystore has not emitted yet. It stores and uploads the code, then reports back
	 * on the main thread, and the subscription is held in disposables.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);    // Call the superclass method first

		if (resultCode == 1 && intent != null) {
			// Get the data passed from QRScanController
			String scannedValue = intent.getStringExtra("qr_code_result");
			if (scannedValue != null) {
				Log.d(TAG, "success scanned: " + scannedValue);
				scanQRBtn.setBusy(true);
				disposables.add(
						ServiceLocator.getInstance().get(AccountSource.class).getLastReadyAccount()
								.observeOn(Schedulers.io())
								.map(account -> buildAccountResult(account))
								// get key and save/update
								.withLatestFrom(ServiceLocator.getInstance().get(KeystoreService.class).getSubject(),
										(a, e) -> storeScannedCode(scannedValue, a, e))
								.flatMap(a -> savePatientProperties(a))
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(a -> showSaveResult(a))
				);
			}
		}
	}

	/**
	 * Reads the optional patientId extra and builds the node tree: a scroll view holding a
	 * headline, a card with a hidden QR image, an info table and a hint, and the scan button. It
	 * then subscribes to account updates so that each ready account refreshes the display.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toolbar.setTitle(Strings.get("corona_service_name"));

		patientId = getIntent().getStringExtra("patientId");
		if (patientId == null) patientId = "";

		{    // setup workaround to enable proper focus();
			// An empty focusable node takes the initial focus, so no other view in the screen
			// receives it on opening.
			LayoutNode focusKill = new LayoutNode(this);
			root.appendChild(focusKill);
			focusKill.view.setFocusable(true);
			focusKill.view.setFocusableInTouchMode(true);
			focusKill.view.requestFocus();
		}


		LayoutNode scrollView = new LayoutNode(new ScrollView(this));
		root.appendChild(scrollView);
		scrollView.setFlex(1f);
		scrollView.setFlexDirection(YogaFlexDirection.COLUMN);
		scrollView.setAlignItems(YogaAlign.STRETCH);
		scrollView.setOverflow(YogaOverflow.SCROLL);

		LayoutNode contentContainer = new LayoutNode(this);
		scrollView.appendChild(contentContainer);
		contentContainer.setAlignItems(YogaAlign.STRETCH);
		contentContainer.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(25));

		LabelView headline = new LabelView(this);
		contentContainer.appendChild(headline);
		headline.setText(Strings.get("security_key").toUpperCase());
		headline.applyStyles("label.colored");
		headline.setMargin(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
		headline.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(10));

		LayoutNode keyCard = new LayoutNode(this);
		contentContainer.appendChild(keyCard);
		keyCard.view.setBackgroundColor(Color.WHITE);
		keyCard.setAlignItems(YogaAlign.CENTER);
		keyCard.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));
		keyCard.setPadding(YogaEdge.VERTICAL, LayoutUtils.dp(30));

		ImageView qrImageView = new ImageView(this);
		qrImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		LayoutNode qrCode = new LayoutNode(qrImageView);
		keyCard.appendChild(qrCode);

		// Side of the square QR area in pixels, also passed to showCertificate to compute a
		// whole-number scale factor.
		int maxSize = LayoutUtils.dp(280);

		qrCode.setWidth((float) maxSize);
		qrCode.setHeight((float) maxSize);
		qrCode.setDisplay(YogaDisplay.NONE);

		// Holds the rows from makeTableLine and is cleared on each display update.
		LayoutNode certInfo = new LayoutNode();
		keyCard.appendChild(certInfo);
		certInfo.setWidth(LayoutUtils.dp(280));
		certInfo.setPadding(YogaEdge.TOP, LayoutUtils.dp(10));

		LabelView creationHint = new LabelView(this);
		keyCard.appendChild(creationHint);
		creationHint.applyStyles("label.black.centered");
		creationHint.setWidthPercent(100f);
		creationHint.setMaxWidth(LayoutUtils.dp(600));
		creationHint.setAlignSelf(YogaAlign.CENTER);
		creationHint.setMargin(YogaEdge.TOP, LayoutUtils.dp(10));

		LayoutNode keyAreaButtons = new LayoutNode(this);
		contentContainer.appendChild(keyAreaButtons);
		keyAreaButtons.setAlignSelf(YogaAlign.CENTER);
		keyAreaButtons.setWidthPercent(100f);
		keyAreaButtons.setMaxWidth(LayoutUtils.dp(392));
		keyAreaButtons.setPadding(YogaEdge.TOP, LayoutUtils.dp(20));
		keyAreaButtons.setPadding(YogaEdge.HORIZONTAL, LayoutUtils.dp(16));

		scanQRBtn = new GreenButton(this);
		LayoutNode scanQRBtnContainer = new LayoutNode(scanQRBtn);
		keyAreaButtons.appendChild(scanQRBtnContainer);
		scanQRBtnContainer.setMargin(YogaEdge.BOTTOM, LayoutUtils.dp(13));

		scanQRBtn.setCaption(Strings.get("corona_scan_new_key"), false);
		scanQRBtn.setOnClickListener(v -> onScanButtonClick(v));


		// Each ready account rebuilds the display result on an IO thread and pairs it with the
		// latest keystore event; withLatestFrom drops account emissions that arrive before the
		// keystore's first event. Errors appear as a dialog on the main thread before
		// showCertificate runs.
		disposables.add(
				ServiceLocator.getInstance().get(AccountSource.class).getSubject()
						.filter(acc -> isAccountReady(acc))
						.observeOn(Schedulers.io())
						.map(acc -> buildDisplayResult(acc))
						.withLatestFrom(ServiceLocator.getInstance().get(KeystoreService.class).getSubject(),
								(a, e) -> loadSavedCode(a, e))
						.observeOn(AndroidSchedulers.mainThread())
						.flatMap(a -> showLoadError(a))
						.subscribe(a -> showCertificate(headline, certInfo, maxSize, qrCode, qrImageView, creationHint, a))
		);

		attachLayoutListeners();
		addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * For error results, only the layout is refreshed. Otherwise the headline shows the patient's
	 * name, or the account holder's name for the "myself" role, and the info table is rebuilt from
	 * scratch.
	 */
	private void showCertificate(LabelView headline, LayoutNode infoTable, int maxSize, LayoutNode qrCode, ImageView qrImageView, LabelView creationHint, ActionResult result) {
		if (result.status != ActionResult.ResultStatus.ERROR) {
			Patient p = (Patient) result.get("pat");
			Account acc = (Account) result.get("acc");
			headline.setText(p.getFullName());
			if (acc.role.equals("myself"))
				headline.setText(acc.getFullName());
			infoTable.removeChildren();
			String code = (String) result.get("code");
			if (code != null) {
				Log.d(TAG, "crn: got saved code: " + code + " show qr");

				Bitmap qrBitmap = keyAsQRCode(code);

				// Scales by a whole factor, rounded up, so each module stays a sharp square
				// without smoothing. For example, a 33-pixel code with maxSize 840 gives
				// ceil(25.45) = 26, an 858-pixel image that CENTER_INSIDE fits into the box.
				float scaleF = qrBitmap.getHeight();
				int scaleUp = (int) Math.ceil((float) maxSize / scaleF);

				Log.d("crn:", "scale factor: " + maxSize + " / " + scaleF + " = " + scaleUp);

				qrBitmap = Bitmap.createScaledBitmap(qrBitmap, qrBitmap.getWidth() * scaleUp, qrBitmap.getHeight() * scaleUp, false);
				((ImageView) qrCode.view).setImageBitmap(qrBitmap);
				qrImageView.setImageBitmap(qrBitmap);

				qrCode.setDisplay(YogaDisplay.FLEX);
				creationHint.setText(Strings.get("corona_got_code_text"));
				scanQRBtn.setCaption(Strings.get("corona_rescan_key"));

				// Strips a leading "HC1:" if present, then Base45-decodes, zlib-inflates, reads a
				// COSE Sign1 message and CBOR-decodes its content. A missing field or wrong type
				// throws and lands in the catch, which shows a notice in place of the table.
				try {
					byte[] generated_bytes = Base45.getDecoder().decode(code.replaceFirst("^HC1:", ""));
					Zlib zlib = new Zlib();
					byte[] decompressed = zlib.decompress(generated_bytes);

					Sign1Message mainObject = (Sign1Message) Message.DecodeFromBytes(decompressed);
					CBORObject mainCBOR = CBORObject.DecodeFromBytes(mainObject.GetContent());
					// Map keys are read as they stand, and only the first element of the "v" array
					// is shown.
					String issuer = mainCBOR.get(1).AsString();
					CBORObject nam = mainCBOR.get(-260).get(1).get("nam");
					String name = nam.get("fn").AsString() + ", " + nam.get("gn").AsString();
					String dob = mainCBOR.get(-260).get(1).get("dob").AsString();
					CBORObject vaccination = mainCBOR.get(-260).get(1).get("v").get(0);
					// Both dose values are read as doubles and cut to ints, so 2.0 and 2.0 become
					// "2/2".
					String doseNumber = (int) vaccination.get("dn").AsDouble() + "/" + (int) vaccination.get("sd").AsDouble();
					String vaccId = vaccination.get("ci").AsString().replace("URN:UVCI:", "");
					String doseDate = vaccination.get("dt").AsString();
					String vaccineManufacturer = vaccination.get("ma").AsString();
					String vaccinationTarget = vaccination.get("tg").AsString();
					String vaccineProduct = vaccination.get("vp").AsString();
					String medicalProduct = vaccination.get("mp").AsString();

					infoTable.appendChild(makeTableLine("corona_cert_name", name));
					infoTable.appendChild(makeTableLine("corona_cert_dob", dob));
					// Coded values are shown through string keys built from a prefix plus the
					// code; the manufacturer code is looked up directly as a key.
					infoTable.appendChild(makeTableLine("corona_cert_vt", Strings.get("corona_vt_" + vaccinationTarget)));
					infoTable.appendChild(makeTableLine("corona_cert_vp", Strings.get("corona_vp_" + vaccineProduct)));
					infoTable.appendChild(makeTableLine("corona_cert_mp", Strings.get("corona_mp_" + medicalProduct)));
					infoTable.appendChild(makeTableLine("corona_cert_vm", Strings.get(vaccineManufacturer)));
					infoTable.appendChild(makeTableLine("corona_cert_nr", doseNumber));
					infoTable.appendChild(makeTableLine("corona_cert_doi", doseDate));
					infoTable.appendChild(makeTableLine("corona_cert_issuer", issuer));

					Log.d(TAG, "vacId: " + vaccId);
				} catch (Exception e) {
					LabelView errorLabel = new LabelView(this);
					errorLabel.applyStyles("label.black.centered");
					errorLabel.setText(Strings.get("corona_no_cert_in_qr"));

					infoTable.appendChild(errorLabel);
					Log.e(TAG, "error by parsing corona-pass");
					e.printStackTrace();

				}

			} else {
				// Without a saved code, the QR area is hidden and the button invites a first scan.
				qrCode.setDisplay(YogaDisplay.NONE);
				creationHint.setText(Strings.get("corona_no_code_text"));
				scanQRBtn.setCaption(Strings.get("corona_scan_new_key"));
			}
			// Marks the hint for re-measurement, since its text changed, before the layout
			// refresh.
			creationHint.dirty();
		}
		refreshLayout();
	}

	/**
	 * Builds one row from a bold localized caption followed by the value; the value is shown as
	 * given, without localization.
	 */
	private LayoutNode makeTableLine(String caption, String info) {
		LayoutNode tableLine = new LayoutNode(this);
		tableLine.setPadding(YogaEdge.BOTTOM, LayoutUtils.dp(8));
		LabelView captionLabel = new LabelView(this);
		captionLabel.applyStyles("label.black.bold");
		captionLabel.setText(Strings.get(caption));
		tableLine.appendChild(captionLabel);
		LabelView infoLabel = new LabelView(this);
		infoLabel.applyStyles("label.black");
		infoLabel.setText(info);
		tableLine.appendChild(infoLabel);
		return tableLine;
	}

	/**
	 * Reruns layout at the root view's current size after nodes have been added, removed or shown.
	 */
	private void refreshLayout() {
		onLayoutChange(root.view.getWidth(), root.view.getHeight());
	}


	/**
	 * Computes the node tree for the first known size and applies the resulting frames to the
	 * views.
	 */
	@Override
	protected void onFirstLayoutPass(int layoutWidth, int layoutHeight) {
		super.onFirstLayoutPass(layoutWidth, layoutHeight);
		root.calculateLayout(layoutWidth, layoutHeight);
		root.apply();
	}

	@Override
	protected void onLayoutChange(int layoutWidth, int layoutHeight) {
		super.onLayoutChange(layoutWidth, layoutHeight);
		root.calculateLayout(layoutWidth, layoutHeight);
		root.apply();
	}

	/**
	 * Request code 100 is not checked by onActivityResult, which matches on the result code
	 * instead.
	 */
	private void startQRScan() {
		Intent intent = new Intent(this, QRScanController.class);
		startActivityForResult(intent, 100);
	}

	/**
	 * Starts the scan only when no requested permission was denied; an empty grant array also
	 * starts it, because the loop then finds no denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_GRANT_QRCODESCAN_PERMISSIONS) {
			for (int result : grantResults)
				if (result != PackageManager.PERMISSION_GRANTED) return;
			startQRScan();
		}
	}
}
