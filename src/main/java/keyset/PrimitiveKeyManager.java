/*
 * Key manager for the n_2 type: c() and a() both return n_2.class, and b() turns a key set into a
 * WrappedPrimitive. b() goes through every index below the size of keySet.d and keeps, for entries
 * whose b field equals k0.e_2.c, the result of globalKeyAnnotations.a. It then resolves keySet.x()
 * through the same call to get the primary.
 */
package keyset;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import k0.n_2;

import v0.I_2;
import v0.K_2;
import v0.N_2;
import v0.q_2;
import v0.s_2;

public final class PrimitiveKeyManager implements N_2 {

    public static final PrimitiveKeyManager INSTANCE = new PrimitiveKeyManager();

    public static final I_2 REGISTRATION = new I_2(
            q_2.class,
            n_2.class,
            new C0.j_2(9));

    @Override
    public Class<n_2> c() {
        return n_2.class;
    }

    @Override
    public Class<n_2> a() {
        return n_2.class;
    }

	@Override
	public Object b(B0.f_2 keySet, s_2 primitives, K_2 globalKeyAnnotations)
			throws GeneralSecurityException {
		List<n_2> allPrimitives = new ArrayList<n_2>();
		for (int i = 0; i < ((List<?>) keySet.d).size(); i++) {
			k0.h_2 keyEntry = keySet.s(i);
			if (keyEntry.b.equals(k0.e_2.c)) {
				allPrimitives.add((n_2) globalKeyAnnotations.a(keyEntry));
			}
		}
		n_2 primaryPrimitive = (n_2) globalKeyAnnotations.a(keySet.x());
		// A null primary aborts with GeneralSecurityException even when other entries were
		// collected.
		if (primaryPrimitive == null) {
			throw new GeneralSecurityException("No primary set");
		}
		return new WrappedPrimitive(primaryPrimitive, allPrimitives);
	}
}
