/*
 * Holds the fields of a device token request and turns them into one XML document. Callers fill it
 * through the setters, with the enabled flag starting true, then call serialize, which reads every
 * field at that moment. Each text value passes through escapeXml, so markup characters inside a
 * value cannot break the element structure.
 */
package com.pelvazo.partner.amazon.protocol;

public class DeviceTokenGetRequest
{
	private boolean mEnabled;
	private String mDeviceId;	
	private String mEmail;
	private String mPartnerId; 
	private String mPassword; 
	
	public DeviceTokenGetRequest()
	{
		// Enabled unless a caller turns it off, so serialize writes true by default.
		mEnabled = true;
	}
	
	public String serialize()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\"?>");
		sb.append("<deviceTokenGet>");
		sb.append("<deviceEnabled>");
		sb.append(mEnabled?"true":"false");
		sb.append("</deviceEnabled>");
		// Joins partner id and device id with a colon: partner p1 and device d9 give p1:d9. The
		// partner id is also written again in its own element below.
		sb.append("<deviceId>").append(escapeXml(mPartnerId)).append(":").append(escapeXml(mDeviceId)).append("</deviceId>");
		sb.append("<email>").append(escapeXml(mEmail)).append("</email>");
		sb.append("<partner>").append(escapeXml(mPartnerId)).append("</partner>");
		sb.append("<password>").append(escapeXml(mPassword)).append("</password>");
		sb.append("</deviceTokenGet>");		
		return sb.toString();
	}

	private static String escapeXml(String s)
	{
		// A null comes back null, and StringBuilder.append then writes the four letters null into
		// the element.
		if (s == null) return null;
		// Ampersand is replaced first. Doing it later would turn the ampersands of the entities
		// just added into &amp;amp;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}

	public String getDeviceId()
	{
		return mDeviceId;
	}

	public void setDeviceId(String deviceId)
	{
		mDeviceId = deviceId;
	}

	public String getEmail()
	{
		return mEmail;
	}

	public void setEmail(String email)
	{
		mEmail = email;
	}

	public String getPartnerId()
	{
		return mPartnerId;
	}

	public void setPartnerId(String partnerId)
	{
		mPartnerId = partnerId;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public void setPassword(String password)
	{
		mPassword = password;
	}
}
