/*
 * Builds the XML body of an offer purchase from an item ASIN, an associate tag and a device token.
 * The three values are fixed at construction and written in that order by serialize.
 */
package com.pelvazo.partner.amazon.protocol;

@Deprecated
public class PurchaseRequest
{
	private final String mAsin;
	private final String mAssociateTag;
	private final String mDeviceToken;

	public PurchaseRequest(String asin, String associateTag, String deviceToken) {
		mAsin = asin;
		mAssociateTag = associateTag;
		mDeviceToken = deviceToken;
	}
	
	/**
	 * Each call builds a new string, and since the fields are final the same object always yields
	 * the same text.
	 */
	public String serialize()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\"?>");
		sb.append("<offerPurchase>");
		sb.append("<ASIN>").append(mAsin).append("</ASIN>");
		sb.append("<associateTag>").append(mAssociateTag).append("</associateTag>");
		sb.append("<deviceToken>").append(mDeviceToken).append("</deviceToken>");
		sb.append("</offerPurchase>");
		return sb.toString();
	}
}
