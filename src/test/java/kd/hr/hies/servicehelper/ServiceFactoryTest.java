/*
 * Checks ServiceFactory.getService by name. A registered name returns an HIESServiceImpl, and an
 * unknown name throws a KDBizException whose message contains that name.
 */
package kd.hr.hies.servicehelper;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.hr.hies.mservice.HIESServiceImpl;

/** The service factory. */
class ServiceFactoryTest {

    @Test
    void registeredServiceIsASingleton() {
        Object service = ServiceFactory.getService("IHIESService");
        assertTrue(service instanceof HIESServiceImpl);
        // assertSame compares identity rather than equality, so a factory that built a new
        // instance on every call would fail here.
        assertSame(service, ServiceFactory.getService("IHIESService"));
    }

    @Test
    void unknownServiceThrows() {
        KDBizException e = assertThrows(KDBizException.class, () -> ServiceFactory.getService("INoSuchService"));
        assertTrue(e.getMessage().contains("INoSuchService"));
    }
}
