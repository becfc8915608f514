/*
 * Sends an email whose address, subject and body text all come from string resources read through
 * the application context, passing them with the caller's context to IntentUtils.sendEmail.
 */
package com.mivorio.dev634306.app653003;

import android.content.Context;
import android.content.res.Resources;

public class Email23632
{
	public void runIntent(Context context)
	{
        Context applicationContext = context.getApplicationContext();
        Resources res = applicationContext.getResources();
        IntentUtils.sendEmail(
                context,
                res.getString(R.string.Email23632_address), // address
                res.getString(R.string.Email23632_subject), // subject
                res.getString(R.string.Email23632_text)); // text
        return;
    }
    }
