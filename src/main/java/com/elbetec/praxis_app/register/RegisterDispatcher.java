package com.elbetec.praxis_app.register;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the choices of the registration flow until the personal-data screen sends them:
 * "selected_role" (String), "selected_doctor_group" (String) and "selected_doctor"
 * (DoctorShortInfo).
 */
public class RegisterDispatcher {

    private static final RegisterDispatcher instance = new RegisterDispatcher();

    private final Map<String, Object> values = new HashMap<>();

    public static RegisterDispatcher getInstance() {
        return instance;
    }

    public synchronized Object getValue(String key) {
        return values.get(key);
    }

    public synchronized void setValue(String key, Object value) {
        values.put(key, value);
    }
}
