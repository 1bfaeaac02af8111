/*
 * Counts installed activities that answer a fixed intent action and come from a package signed
 * with one fixed certificate. getChannelCount asks the package manager for every activity handling
 * GOTV_CHANNEL_ACTION, then loads each activity's package signatures and compares them with
 * GOTV_CERT; nothing is kept between calls.
 */
package com.pelvazo.common.thirdparty;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;

import com.pelvazo.common.Log;

import java.util.List;

public class GoTVUtils {
	
	/**
	 * Compared with Signature.toCharsString(), which yields hex text of the signature bytes, so
	 * this must be the full certificate in that same hex form.
	 */
	public static final String GOTV_CERT = "30820250308201b9020449060e37300d06092a864886f70d0101040500306e310b3009060355040613025553310b3009060355040813024341311530130603550407130c536865726d616e204f616b7331163014060355040a130d476f5456204e6574776f726b73310b3009060355040b13024954311630140603550403130d476f5456204e6574776f726b733020170d3038313032373138353334335a180f32303538313032373138353334335a306e310b3009060355040613025553310b3009060355040813024341311530130603550407130c536865726d616e204f616b7331163014060355040a130d476f5456204e6574776f726b73310b3009060355040b13024954311630140603550403130d476f5456204e6574776f726b7330819f300d06092a864886f70d010101050003818d00308189028181009b6ef4764b68d133d08a3b20f6aafc3006ff7a38840b2690b9b31bbcd7da99246d7c3b595e3b79c6c6d934516124dc352fcad122d6ccdcb87f0e7eac3fe1ee063874a48ccc49192190225486b2edd44f6f58762e09babd262a53efc5423e23dfd9bab13b5ab38f56c2d79cbfbe172c487b824c3d632ba6371f44891b003a9d630203010001300d06092a864886f70d0101040500038181007268e7401d62ed7e8b5ae05d06bc0c25e6ee394267032511e7d20cae7134e66c5f283b7f696e783a0481b62f2bebefb2e70d1d428d60ff20b1325f472fac3ae250c34a6b77765918f7bc20180f8ed327d9e7d794daa836fb0adfc927cdafc11ece2f2a95b9b5cd8e4571245be4e62625daa2bb67da9e09808accac9a4f3819e0";
	public static final String GOTV_CHANNEL_ACTION = "gotv.intent.action.channel";
	
	/**
	 * Gets the number of GoTV channels installed on the device
	 * 
	 * @param ctx
	 * @return the number of matching channel signatures
	 */
	public static int getChannelCount(Context ctx) {

		int count = 0;

		PackageManager pMgr = ctx.getPackageManager();
		Intent channelIntent = new Intent(GoTVUtils.GOTV_CHANNEL_ACTION);
		// Flag 0 adds no match filtering; an empty result makes the method return 0.
		List<ResolveInfo> channels = pMgr.queryIntentActivities(channelIntent,
				0);

		// these are all the GoTV activities try to find ones with the same
		// sig
		for (ResolveInfo gotvActivity : channels) {
			try {
				// Each resolved activity is checked separately, so a package exposing two matching
				// activities adds 2 to the count.
				PackageInfo pkgInfo = pMgr.getPackageInfo(gotvActivity.activityInfo.packageName, PackageManager.GET_SIGNATURES);
				
				//make sure this is a gotv package
				for (Signature sig : pkgInfo.signatures) {
					// Every matching signature increments, so one package carrying the same
					// certificate twice would also count twice.
					if (sig.toCharsString().equals(GoTVUtils.GOTV_CERT)) {
						count++;
					}
				}
			} catch (NameNotFoundException e) {
				// A package uninstalled between the query and this lookup is logged and skipped
				// rather than aborting the count.
				Log.e(GoTVUtils.class.getName(), "not found",
						e);
			}
		}

		return count;

	}
}
