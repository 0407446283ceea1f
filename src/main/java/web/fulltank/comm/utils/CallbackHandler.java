package web.fulltank.comm.utils;

import android.os.Handler;
import android.os.Message;

import web.fulltank.comm.dialogs.PromotionDialog;

public class CallbackHandler extends Handler
{
	/* Callback target */
	private PromotionDialog callback;
	
	/**
	 * Callback handler
	 * @param callback
	 */
  public CallbackHandler(PromotionDialog callback) 
  {
  	this.callback = callback;
  }
  
  /* Handle a posted message */
  @Override
  public void handleMessage(Message msg) 
  {
  	// Any message, whatever its what or payload, advances the dialog on this handler's looper
  	// thread.
  	callback.showNext();
  }
}
