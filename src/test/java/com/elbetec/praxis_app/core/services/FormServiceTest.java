/*
 * Runs FormService against the test server as a logged-in user. It loads template 3 and checks one
 * of its questions, uploads a value for kid 4201 and finds it in the server's store, then reads
 * the same value back through getFormValues.
 */
package com.elbetec.praxis_app.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import com.elbetec.praxis_app.TestViews;

import common.ActionResult;

import java.util.HashMap;
import java.util.Map;

import json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The form service against the replacement server: a study's template, and the values of its form. */
@RunWith(RobolectricTestRunner.class)
public class FormServiceTest {

    @Test
    public void loadsATemplateAndUploadsValuesTheServerKeeps() throws Exception {
        BackendServer s = TestViews.server();
        TestViews.login();
        FormService forms = new FormService();

        ActionResult template = (ActionResult) TestViews.await(forms.getFormById(3)).get(0);
        assertEquals(ActionResult.ResultStatus.SUCCESS, template.status);
        assertTrue(template.get("form").toString().contains("Wie lange schläft Ihr Kind nachts?"));

        Map<String, Object> values = new HashMap<>();
        values.put("form_template_id", "3");
        values.put("kid_id", "4201");
        values.put("wakeups", "3");
        // The field values travel under the request key of the ActionResult.
        ActionResult upload = new ActionResult("");
        upload.put("request", values);
        TestViews.await(forms.uploadFormValues(3, upload));
        synchronized (s.store) {
            // The store keeps the form by user, template 3 and kid 4201, and its content maps
            // field names to values.
            assertEquals("3", ((Map<?, ?>) s.store.form(s.user(TestViews.EMAIL), 3, 4201).content).get("wakeups"));
        }

        // The reply is raw JSON with a success flag and form_contents, and the content of its
        // first item holds the field values.
        JsonObject stored = (JsonObject) ((ActionResult) TestViews.await(forms.getFormValues(3)).get(0)).get("json");
        assertTrue(stored.get("success").asBooleanOr(false));
        assertEquals("3", stored.get("form_contents").getItem(0).get("content").get("wakeups").asString());
    }
}
