/*
 * Checks InnerDb directly on the application context: logging in an operator logs out any other,
 * logout leaves nobody active, and the causali list keeps its placeholder row first with the
 * others ordered by description rather than by insertion.
 */
package it.branotec.prowebmobilityexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InnerDbTest extends AppTest {

    private final InnerDb innerDb = new InnerDb(RuntimeEnvironment.getApplication());

    @Test
    public void loginLeavesOnlyTheLastOperatorLoggedInAndLogoutNobody() {
        innerDb.addOperatore("OP001", "Mario Verdi", "alfa123");
        innerDb.addOperatore("OP002", "Laura Neri", "beta456");
        innerDb.loginOperatore("OP001");
        // With two operators logged in one after the other, only the last one counts as active.
        innerDb.loginOperatore("OP002");
        assertEquals("OP002", innerDb.getActiveOperatore().getCodice());
        innerDb.loginOperatore("OP001");
        // Logging OP001 out after it became active again leaves no active operator at all, so
        // getActiveOperatore returns null.
        innerDb.logoutOperatore("OP001");
        assertNull(innerDb.getActiveOperatore());
    }

    @Test
    public void causaliKeepThePlaceholderFirstAndTheRestByDescription() {
        innerDb.refreshCausali();
        // Before any causale exists the list still has a first entry, and it is null.
        assertNull(innerDb.getListaCausali().get(0));
        innerDb.addCausale("000000", "Riga dummy per avanzare il contatore ad 1", 0, 0, 0, 0, 0, 0, 0, 0, 0, null, "N", 0, "N");
        innerDb.addCausale("LET001", "Lettura regolare", 0, 0, 0, 0, 0, 0, 0, 0, 0, "A", "N", 1, "N");
        // ACC002 is added after LET001 yet must come first after the placeholder, because "Accesso
        // negato" sorts before "Lettura regolare".
        innerDb.addCausale("ACC002", "Accesso negato", 0, 0, 0, 0, 0, 0, 0, 0, 0, "A", "N", 0, "S");
        ArrayList<CausaleExpress> causali = innerDb.getListaCausali();
        assertEquals("000000", causali.get(0).getCnCodCau());
        assertEquals("ACC002", causali.get(1).getCnCodCau());
        assertEquals("LET001", causali.get(2).getCnCodCau());
    }
}
