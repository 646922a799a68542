/*
 * Checks that each non-openapi service registered for hbpm returns an object of the interface with
 * the same name under kd.hr.hbpm.mservice.api.
 */
package kd.hr.hbpm.mservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

class MServiceRegistryTest {

    @Test
    void eachRegisteredServiceImplementsItsInterface() throws ClassNotFoundException {
        Properties registry = HRMServiceHelper.registry("hbpm");
        for (String name : registry.stringPropertyNames()) {
            if (!name.startsWith("openapi.")) {
                // A registered name with no such interface throws ClassNotFoundException and fails
                // the test.
                Class<?> api = Class.forName("kd.hr.hbpm.mservice.api." + name);
                assertTrue(api.isInstance(HRMServiceHelper.getService("hbpm", name)), name);
            }
        }
    }
}
