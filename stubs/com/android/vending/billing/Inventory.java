/*
 * Stand-in for the in-app billing helper's Inventory: the stand-in store owns no purchase.
 */
package com.android.vending.billing;

public class Inventory {

	public Purchase getPurchase(String sku) {
		return null;
	}
}
