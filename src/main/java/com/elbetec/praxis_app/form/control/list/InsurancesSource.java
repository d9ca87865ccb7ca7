package com.elbetec.praxis_app.form.control.list;

import com.elbetec.praxis_app.account.InsuranceFactory;
import com.elbetec.praxis_app.account.model.Insurance;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * The insurance catalogue of InsuranceFactory. The caption is the name; the value is
 * "id_isPrivate", which the activity splits on "_" (a flag of "true" means no number is needed).
 */
public class InsurancesSource extends ListSource {

    private Disposable subscription;

    @Override
    public void refreshSource() {
        if (subscription != null) {
            subscription.dispose();
        }
        subscription = InsuranceFactory.getInstance().getInsurances().subscribe(list -> {
            captions.clear();
            values.clear();
            for (Insurance insurance : list) {
                captions.add(insurance.name);
                values.add(insurance.id + "_" + insurance.isPrivate);
            }
        }, error -> {
        });
    }
}
