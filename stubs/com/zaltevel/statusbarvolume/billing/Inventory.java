package com.zaltevel.statusbarvolume.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Part of the billing stand-in (see IabHelper): the SKUs that the user owns.
 */
public class Inventory {
	private final Set<String> mOwnedSkus;

	Inventory(Set<String> ownedSkus) {
		mOwnedSkus = new HashSet<String>(ownedSkus);
	}

	public boolean hasPurchase(String sku) {
		return mOwnedSkus.contains(sku);
	}
}
