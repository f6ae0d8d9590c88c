/*
 * Builds and shows the app's modal dialogs: plain alerts, a progress spinner, a network check, an
 * account activation prompt and a confirmation for removing calendars that sync with Google. In
 * the activation prompt, agreeing checks the network and reads the default server's stored
 * account. It then shows a progress dialog and registers the account asynchronously. When the
 * response arrives, an ActivateAccountResponseHandler is handed to TwitcalMain.postUIOperation; it
 * reports failure in an error dialog, or success through a toast and the caller's
 * ActivateListener. The removal confirmation reports the user's choice through a RemoveCallback
 * instead.
 */
package com.pelvonia.hyperion.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;
import com.pelvonia.hyperion.client.GoogleServer;
import com.pelvonia.hyperion.client.HTTPRequester;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.client.UserAccount;

import java.util.Arrays;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

public class DialogUtil
{
    /**
     * The OK button gets a null listener, so tapping it only closes the dialog.
     */
    public static void showAlertDialog(Context context, int messageId)
    {
        new AlertDialog.Builder(context).setMessage(messageId)
            .setPositiveButton(R.string.OK, null).show();
    }

    public static void showAlertDialog(Context context, int titleId, String message)
    {
        new AlertDialog.Builder(context).setTitle(titleId).setMessage(message)
            .setPositiveButton(R.string.OK, null).show();
    }

    /**
     * Returns the shown dialog so the caller can dismiss it later; the dialog has no title.
     */
    public static ProgressDialog showProgressDialog(Context context, int messageId)
    {
        return ProgressDialog.show(context, null, context.getResources().getString(messageId));
    }

    /**
     * When HTTPRequester reports the network as off, this alerts the user and returns false; the
     * activation flow in this file stops on false.
     */
    public static boolean checkNetworkAvailability(Context context)
    {
        if(!HTTPRequester.networkEnabled()){
            showAlertDialog(context, R.string.NetworkUnavailable);
            return false;
        }
        return true;
    }

    /**
     * The listener may be null. It is called only when registration succeeds, never on Cancel, on
     * a missing network or when no complete account is stored.
     */
    public static void showActivationAlertDialog(final Context context, final ActivateListener listener)
    {
        new AlertDialog.Builder(context).setTitle(R.string.AccountNotActivated)
            .setPositiveButton(R.string.ActivateNow, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int choice)
                {
                    dialog.dismiss();

                    if(!checkNetworkAvailability(context)){ return; }else{

                        TwitcalServer server = TwitcalServer.defaultServer();
                        UserAccount account = server.account();

                        // An account without a username or password cannot be registered, so the
                        // prompt just closes without any message.
                        if(account == null ||
                                 account.username() == null ||
                                 account.password() == null){
                            return;
                        }

                        ProgressDialog progressDialog =
                            showProgressDialog(context, R.string.Connecting___);
                        // The progress dialog goes along as the request's context object and comes
                        // back as event.context(), which is how the listener finds it and
                        // dismisses it before passing the result on.
                        server.asynchronousRegisterAccount(account.username(), account.password(),
                                account.emails(), new TwitcalServer.ResponseListener()  {
                                    @Override
                                    public void requestDidEnd(TwitcalServer.ResponseEvent event)
                                    {
                                        ((ProgressDialog) event.context()).dismiss();
                                        TwitcalMain.postUIOperation(new ActivateAccountResponseHandler(
                                                context, event, listener));
                                    }

                                }, progressDialog);
                    }
                }
            }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int choice)
                {
                    dialog.cancel();
                }
            }).setCancelable(true).show();
    }

    /**
     * Turns a registration response into user feedback; it is queued through postUIOperation
     * rather than run inside the response callback.
     */
    private static class ActivateAccountResponseHandler implements Runnable
    {
        ActivateAccountResponseHandler(Context context, TwitcalServer.ResponseEvent event, ActivateListener listener)
        {
            _context = context;
            _event = event;
            _listener = listener;
        }

        @Override
        public void run()
        {
            TwitcalServer.Response response = _event.response();
            if(!response.success()){
                showNetworkErrorDialog(_context, response);
            }else{
                Toast.makeText(_context, R.string.Loggedinsuccessfully, Toast.LENGTH_SHORT)
                    .show();
                if(_listener != null){
                    _listener.activationCompleted(new ActivateEvent(_context));
                }
            }
        }

        private Context _context;
        private TwitcalServer.ResponseEvent _event;
        private ActivateListener _listener;

    }

    public static interface ActivateListener extends EventListener
    {
        public void activationCompleted(ActivateEvent event);
    }

    public static class ActivateEvent extends EventObject
    {
        ActivateEvent(Context context)
        {
            super(context);
        }
    }

    /**
     * The title shows the response's localized error text and the body shows its invalid value.
     */
    public static void showNetworkErrorDialog(Context context, TwitcalServer.Response response)
    {
        new AlertDialog.Builder(context).setTitle(response.localizedErrorMessage())
            .setMessage(response.invalidValue()).setPositiveButton(R.string.OK, null).show();
    }

    /**
     * The flag is true to remove the Google copy as well and false to leave it.
     */
    public static interface RemoveCallback
    {
        public void doRemove(boolean removeGoogle);
    }

    public static boolean showConfirmRemovingCalendarDialog(Activity activity,
            TwitcalCalendar calendar, RemoveCallback callback)
    {
        return showConfirmRemovingCalendarsDialog(activity, Arrays.asList(calendar), callback);
    }

    /**
     * Returns true only when the dialog was shown. False means nothing was shown and
     * removeCallback will not be called. That happens when the user is not signed in to Google or
     * when none of the calendars syncs.
     */
    public static boolean showConfirmRemovingCalendarsDialog(final Activity activity,
            List<TwitcalCalendar> calendars, final RemoveCallback removeCallback)
    {
        GoogleServer googleServer = GoogleServer.defaultServer();
        if(!googleServer.isSignedIn()){ return false; }
        StringBuffer names = new StringBuffer(40);
        // Only sync-enabled calendars are named, joined by " / ": Work (sync), Home (no sync) and
        // Team (sync) give "Work / Team".
        for (TwitcalCalendar calendar : calendars) {
            if (calendar.isSyncEnabled()) {
                if(names.length() > 0)names.append(" / ");
                names.append(calendar.title());
            }
        }
        if(names.length() <= 0) return false;
        String message =
            activity.getResources().getString(
                R.string.Thecalendars__syncwithGoogleCalendars_DoyouremovetheGoogleCalendars,
                names.toString());
        // A titleless Dialog with the vertical_buttons layout is used; its text view and four
        // buttons are looked up by id and filled in below.
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.vertical_buttons);
        TextView text = (TextView) dialog.findViewById(R.id.VerticalButtonsText);
        text.setText(message);
        Button button1 = (Button) dialog.findViewById(R.id.VerticalButton1);
        Button button2 = (Button) dialog.findViewById(R.id.VerticalButton2);
        Button button3 = (Button) dialog.findViewById(R.id.VerticalButton3);
        Button button4 = (Button) dialog.findViewById(R.id.VerticalButton4);
        button1.setText(R.string.RemoveGoogleCalendar);
        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each choice dismisses the dialog first and then calls back, so the callback runs
                // after the dialog is gone.
                dialog.dismiss();
                removeCallback.doRemove(true);
            }
        });

        button2.setText(R.string.LeaveGoogleCalendar);
        button2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                removeCallback.doRemove(false);
            }
        });

        ((ViewGroup) button3.getParent()).removeView(button3);

        // The third button was detached from its parent just above, which leaves three choices.
        // The fourth is Cancel; like the back key allowed by setCancelable, it closes the dialog
        // without calling removeCallback.
        button4.setText(R.string.Cancel);
        button4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.cancel();
            }
        });

        dialog.setCancelable(true);
        dialog.show();

        return true;
    }
}
