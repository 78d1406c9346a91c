/*
 * A Robolectric shadow that answers ServiceWorkerController.getInstance with a new anonymous
 * controller. Its settings getter returns null and its client setter does nothing, so app code
 * asking for the controller gets an object to call on.
 */
package com.valrotia.nyaytrack;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The phone's WebView provides this controller; Robolectric has no WebView provider. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
