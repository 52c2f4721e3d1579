/*
 * Runs a contact screen with three tabs in a ViewFlipper, dial buttons, and a call-me-back form
 * that is posted in the background. onCreate wires the views and the main-thread Handler.
 * clickSendCenter validates the form, builds a URL-encoded body into sendData, shows a progress
 * dialog and starts a thread on this object. That thread's run() posts the body through Data.get
 * and then hands the outcome back to the Handler, which closes the dialog and reports the result.
 * Because sendData, sendButton and sendProgress are shared between the two threads, run() must
 * only ever start from clickSendCenter.
 */
package com.brarobex.android.agria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.brarobex.android.util.Statistics;

import java.io.InputStream;
import java.net.URLEncoder;

public class Contact extends Activity implements Runnable
{
  private static final String TAG = "Contact";

  private ViewFlipper flipper = null;
  /**
   * Handler() binds to the looper of the thread that builds it, here the main thread in onCreate,
   * so run() can touch views only through it; being static, it is replaced on each onCreate.
   */
  private static Handler handler;
  
  private int currentId = 0;
  private View menuCurrent;
  
  /**
   * Filled by clickSendCenter before the worker thread starts and set back to null by run() once
   * the post is over.
   */
  private byte[] sendData;
  private View sendButton;
  private ProgressDialog sendProgress;

  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contact);

    // Handler for sheduling send
    handler = new Handler();

    flipper = (ViewFlipper) findViewById(R.id.ViewFlipper);
    menuCurrent = findViewById(R.id.bar_left);
    menuCurrent.setSelected(true);

    // Show/hide phone vet
    findViewById(R.id.bar_mid).setVisibility(getResources().getBoolean(R.integer.phone_vet_available) ? View.VISIBLE : View.GONE);
    
    // Show full or simplified contact form
    boolean fullContactForm = getResources().getBoolean(R.integer.contact_available);
    findViewById(R.id.contact_form).setVisibility(fullContactForm ? View.VISIBLE : View.GONE);
    findViewById(R.id.simplifiedContactForm).setVisibility(fullContactForm ? View.GONE : View.VISIBLE);
  }


  /**
   * Moves the selected look from the old tab to the tapped one and shows the matching flipper
   * page: bar_left gives page 0, bar_mid page 1 and bar_right page 2.
   */
  public void clickMenu(View v)
  {
    int id = v.getId();
    if (id != currentId)
    {
      menuCurrent.setSelected(false);
      v.setSelected(true);
      menuCurrent = v;

      if (id == R.id.bar_left)
      {
        flipper.setDisplayedChild(0);
      }
      else if (id == R.id.bar_mid)
      {
        flipper.setDisplayedChild(1);
      }
      else if (id == R.id.bar_right)
      {
        flipper.setDisplayedChild(2);
      }
    }
  }

  
  public void clickCallCenter(View v)
  {
    Statistics.incrementStatistic(this, Statistics.STAT_CALLED_KUNDCENTER, 1);
    // ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
    // call.
    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getResources().getString(R.string.contact_number_center))));

  }
  
  public void clickCallVet(View v)
  {
    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getResources().getString(R.string.contact_number_vet))));
  }


  public void clickCheckbox(View v)
  {
    // The selected state acts as the checked state; clickSendCenter reads it from the four day
    // boxes.
    v.setSelected(!v.isSelected());
    
    Log.e(TAG, "checkbox: " + v.isSelected());
  }
  
  
  /**
   * Reports every key as unhandled and skips the Activity's own onKeyDown handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    return false;
  }

  /**
   * Click handler for the send button, which stays unclickable from here until the form fails
   * validation or the post comes back.
   */
  public void clickSendCenter(View v)
  {
    sendButton = v;
    // Make button disabled
    sendButton.setClickable(false);
    String popup = null;
    
    StringBuffer sb = new StringBuffer();

    String name = ((EditText)findViewById(R.id.input_name)).getText().toString();
    String phone = ((EditText)findViewById(R.id.input_phone)).getText().toString();
    String question = ((EditText)findViewById(R.id.input_cencern)).getText().toString();

    boolean mon = findViewById(R.id.cb_mon).isSelected();
    boolean tue = findViewById(R.id.cb_tue).isSelected();
    boolean wed = findViewById(R.id.cb_wed).isSelected();
    boolean thu = findViewById(R.id.cb_thu).isSelected();

    // The checks run in a fixed order and only the first failure is shown: a call day first, then
    // name, phone and question, each of which must have text after trimming.
    if (!mon && !tue && !wed && !thu)
    {
      popup = "Du måste välja en dag att bli uppringd på.";
    }
    else if (name == null || name.trim().length() == 0)
    {
      popup = "Du måste ange ditt namn.";
    }
    else if (phone == null || phone.trim().length() == 0)
    {
      popup = "Du måste ange telefonnummer.";
    }
    else if (question == null || question.trim().length() == 0)
    {
      popup = "Du måste ange ditt ärende.";
    }

    // Inform in case of error
    if (popup != null)
    {
      new AlertDialog.Builder(this).setMessage(popup).setPositiveButton("Stäng", null).show();
      // Validation failed before any thread started, so the button is enabled again and the user
      // can correct the form.
      sendButton.setClickable(true);
      
      return;
    }

    try
    {
      sb.append("name=");
      sb.append(URLEncoder.encode(name, "UTF-8"));

      if (phone != null)
      {
        sb.append("&phone=");
        sb.append(URLEncoder.encode(phone, "UTF-8"));
      }

      if (question != null)
      {
        sb.append("&question=");
        sb.append(URLEncoder.encode(question, "UTF-8"));
      }

      // Each ticked day adds its own callday pair. With name "A B" and Monday and Thursday ticked,
      // the body looks like name=A+B&phone=...&question=...&callday=M%C3%A5ndag&callday=Torsdag.
      if (mon)
      {
        sb.append("&callday=");
        sb.append(URLEncoder.encode("Måndag", "UTF-8"));
      }

      if (tue)
      {
        sb.append("&callday=");
        sb.append(URLEncoder.encode("Tisdag", "UTF-8"));
      }

      if (wed)
      {
        sb.append("&callday=");
        sb.append(URLEncoder.encode("Onsdag", "UTF-8"));
      }

      if (thu)
      {
        sb.append("&callday=");
        sb.append(URLEncoder.encode("Torsdag", "UTF-8"));
      }
    }
    catch (Exception e)
    {
      // Encoding errors are ignored; whatever was built so far is sent
    }
    
    // URLEncoder output is plain ASCII, so the platform charset used by getBytes does not change
    // the bytes.
    sendData = sb.toString().getBytes();
    
    sendProgress = new ProgressDialog(this);
    sendProgress.setMessage("Skickar meddelande");
    sendProgress.show();

    // The submission is counted when the post starts, whatever its result.
    Statistics.incrementStatistic(this, Statistics.STAT_CONTACT_FORM_SUBMITTED, 1);

    // The post runs off the main thread; run() hands the answer back through the handler
    new Thread(this).start();
  }



  @Override
  public void run()
  {
    String ctype = "application/x-www-form-urlencoded; charset=utf-8";
    String url = "https://test02.insurer.example/web/se/ask.nsf/callme?createdocument";

    // Blocking network call, which is why this runs on the worker thread and not the main thread.
    InputStream is = Data.get(url, "POST", ctype, sendData);
    // Data.get answers null when the post fails or the server refuses it
    final boolean sent = is != null;
    try
    {
      // The body is cleared whether or not the post succeeded; the stream is only closed, and its
      // content is never read.
      sendData = null;
      if (is != null)
        is.close();
    }
    catch (Exception e)
    {

    }
    handler.post(new Runnable()
    {
      public void run()
      {
        // This part runs on the main thread through the handler, so it may dismiss the dialog and
        // show a new one.
        sendProgress.dismiss();
        // After a failure the button works again, so the form can be sent anew
        sendButton.setClickable(!sent);
        new AlertDialog.Builder(Contact.this).setMessage(sent ? "Meddelandet är skickat" : "Meddelandet kunde inte skickas").setPositiveButton("Stäng", null).show();
      }
    });
  }
}
