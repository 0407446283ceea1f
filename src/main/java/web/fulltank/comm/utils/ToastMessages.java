package web.fulltank.comm.utils;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import web.fulltank.comm.R;

/** Text messages to flash on screen
 * 
 **/
public final class ToastMessages 
{
	/**
	 * Callers pass positions in this array, so the order is the contract. Inserting in the middle
	 * shifts every later message, so new entries go at the end.
	 */
	public final static int [] messageIds = new int []
	{
		R.string.noConnectionToInternet,
		R.string.noChangeWasMade,
		R.string.noStationsFound,
		R.string.communicationProblemWithServer,
		R.string.noConnectionToServer,
		R.string.cannotLoginUserIdOrPasswordInvalid,
		R.string.loginSuccessful,
		R.string.cantUpdatePricesDistanceAbove8km,
		R.string.youMustBeLoggedInToUpdatePrices,
		R.string.updateFailedSpace,
		R.string.stationLockedForUpdates,
		R.string.companyLockedForUpdates,
		R.string.userIdLockedForUpdates,
		R.string.userIdMissing,
		R.string.passwordMissing,
		R.string.thankYouPricesWereUpdated,
		R.string.invalidDate,
		R.string.invalidPrice,
		R.string.invalidQuantity,
		R.string.invalidKm,
		R.string.invalidAmount,
		R.string.thankYouYourMessageWasSent,
		R.string.matchingAddressNotFound,
		R.string.problemWithWaze,
		R.string.problemWithGoogleNav,
		R.string.invalidEmailAddress,
		R.string.errorWhileLookingForAddress,
		R.string.noFillingsInList,
		R.string.invalidLiters
	};

	/**
	 * Shows a text message on the screen as a toast 
	 * @param context  - whom to flash on screen
	 * @param index    - index into messageIds
	 */
	public static void showMessageById(Context context, int index)
	{
		// Valid indexes run from 0 to length-1, which is 0 to 28 for 29 entries. Anything else
		// shows nothing.
		if( index < 0 || index > messageIds.length - 1 )
			return;
		// Each pass calls showToast, which itself shows the toast twice, so one call queues four
		// toasts.
		for(int kk=0;kk<2;kk++)
		{
			showToast(context, context.getString(messageIds[index]));
		}
	}
	public static void showToast(Context context, String str)
	{
		for(int kk=0;kk<2;kk++)
		{
			Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
			View toastView = toast.getView(); 
			// The text is enlarged only when the view is a LinearLayout whose first child is the
			// TextView. Where a text toast has no view, it shows as the system draws it.
			if (toastView instanceof LinearLayout) 
			{ 	
				LinearLayout linearLayout = (LinearLayout) toastView; 
				TextView messageTextView = (TextView) linearLayout.getChildAt(0); 
				// setTextSize(float) takes scaled pixels.
				messageTextView.setTextSize(20); 
			} 
		    toast.show(); 
		}
		
	}
}
