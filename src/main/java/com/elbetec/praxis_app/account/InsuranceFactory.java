/*
 * Loads the insurance catalogue lazily. getInsurances wraps the synchronized load in an Observable
 * that runs on the io scheduler. The first load parses the asset's insurance children into
 * Insurance objects and caches the list in the singleton. Every later call returns that same list
 * without parsing again.
 */
package com.elbetec.praxis_app.account;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Insurance;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import storage.PreferenceStore;
import xml.FormTemplate;

/**
 * The insurance catalogue, read once from the asset insurances.xml.
 */
public class InsuranceFactory {

    private static final String ASSET = "insurances.xml";

    /**
     * Set before the patient's insurance is checked. Patients and kids share the one catalogue.
     */
    public static boolean patientInsurance = false;

    private static final InsuranceFactory instance = new InsuranceFactory();

    private List<Insurance> insurances;

    public static InsuranceFactory getInstance() {
        return instance;
    }

    /**
     * Emits the catalogue once, loaded off the main thread.
     */
    public Observable<List<Insurance>> getInsurances() {
        // fromCallable runs load only when someone subscribes, and each subscriber gets the cached
        // list after the first parse.
        return Observable.fromCallable(this::load).subscribeOn(Schedulers.io());
    }

    /**
     * Being synchronized, concurrent first subscribers wait for each other, so the asset is parsed
     * at most once.
     */
    private synchronized List<Insurance> load() {
        if (insurances == null) {
            List<Insurance> list = new ArrayList<>();
            FormTemplate xml = FormTemplate.parse(PreferenceStore.loadText(MyApplication.getAppContext(), ASSET));
            // When parsing returns null, an empty list is cached and no later call retries.
            if (xml != null) {
                for (FormTemplate node : xml.getChildren("insurance")) {
                    Insurance ins = new Insurance();
                    ins.id = node.attribute("id");
                    ins.name = node.attribute("name");
                    // Each attribute is copied from the XML node as the node returns it, with no
                    // conversion here.
                    ins.isPrivate = node.attribute("private");
                    ins.isBKKContract = node.attribute("bkk");
                    list.add(ins);
                }
            }
            // The list is stored only after every node has been read, so the null check above
            // stays true until loading is complete.
            insurances = list;
        }
        return insurances;
    }
}
