package com.elbetec.praxis_app.doctors;

import com.elbetec.praxis_app.account.model.DoctorAddress;

import java.util.ArrayList;
import java.util.List;

import xml.FormTemplate;

/**
 * One entry of the doctor list (GET patient_api/v1/doctors). A <doctor> node is read with the
 * names of the account's doctor: id, user-id, name, employees/employee and addresses/address (or
 * the doctor's own street, zip and city).
 */
public class DoctorShortInfo {
    public String id = "";
    public String user_id = "";
    public String name = "";
    public List<String> employees = new ArrayList<>();
    /**
     * Each address as DoctorAddress prints it: the street, then "zip city" on the next line.
     */
    public List<String> addresses = new ArrayList<>();
    /**
     * Search text that DoctorListAdapter builds on the first search and keeps.
     */
    public transient String keywords;

    public static DoctorShortInfo parse(FormTemplate node) {
        DoctorShortInfo info = new DoctorShortInfo();
        info.id = node.getString("id");
        info.user_id = node.getString("user-id");
        info.name = node.getString("name");
        for (FormTemplate group : node.getChildren("employees")) {
            for (FormTemplate employee : group.getChildren("employee")) {
                info.employees.add(employee.text);
            }
        }
        for (FormTemplate group : node.getChildren("addresses")) {
            for (FormTemplate address : group.getChildren("address")) {
                info.addresses.add(new DoctorAddress(address.getString("zip"), address.getString("city"),
                        address.getString("street")).toString());
            }
        }
        // without address groups, the address is the doctor element's own street, zip and city
        if (info.addresses.isEmpty() && !(node.getString("street") + node.getString("city")).isEmpty()) {
            info.addresses.add(new DoctorAddress(node.getString("zip"), node.getString("city"), node.getString("street")).toString());
        }
        return info;
    }

    @Override
    public String toString() {
        return name + " [user-id:" + user_id + "]";
    }
}
