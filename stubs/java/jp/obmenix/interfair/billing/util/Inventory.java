// Part of the billing stand-in (see IabHelper): what the user owns, which is nothing.
package jp.obmenix.interfair.billing.util;

public class Inventory {
}
