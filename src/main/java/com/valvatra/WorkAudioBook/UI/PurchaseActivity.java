/*
 * Shows the price of an in-app purchase and lets the user buy it through LicenseGate. onCreate
 * wires the widgets, restores texts saved across a configuration change and registers this
 * activity as the gate's three callbacks. The gate then reports through onResponse on setup
 * failure, through onDataResponse with price data and through onSignedResponse after a purchase.
 * Buy is enabled only once a price has arrived, and results of the purchase flow come back through
 * onActivityResult to the gate.
 */
package com.valvatra.WorkAudioBook.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.ExceptionLogger;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.license.LicenseGate;
import com.valvatra.WorkAudioBook.license.LicensePolicy;
import com.valvatra.WorkAudioBook.license.check.LicenseResponse;
import com.valvatra.WorkAudioBook.license.check.ResponseExtras;
import com.valvatra.WorkAudioBook.license.check.SignedLicenseResponse;
import com.valvatra.WorkAudioBook.license.check.SkuDetails;

/** Активити, позволяющая осуществить покупку. */
public final class PurchaseActivity extends Activity
                                    implements View.OnClickListener, LicenseGate.SignedResponseCallback,
                                               LicenseGate.DataResponseCallback, LicenseGate.ResponseCallback {
  /**
   * The caller receives a result under requestPurchase when this screen finishes.
   */
  public static void launch (Activity activity, int requestPurchase) {
    Intent intent = new Intent(activity, PurchaseActivity.class);
    activity.startActivityForResult(intent, requestPurchase);
  }

  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.purchase);

    // Внешние виджеты
    {
      priceView = (TextView) findViewById(R.id.Purchase_tvPrice);
      buyButton = (Button) findViewById(R.id.Purchase_btBuy);
      resultView = (TextView) findViewById(R.id.Purchase_tvResult);
      Button okButton = (Button) findViewById(R.id.Purchase_btOK);

      // Обработчики событий
      buyButton.setOnClickListener(this);
      okButton.setOnClickListener(this);
    }

    // Buy stays disabled until onDataResponse has a price, which keeps buy from running without
    // one.
    buyButton.setEnabled(false);

    // Если активити пересоздана после смены конфигурации
    PurchaseState returning = (PurchaseState) getLastNonConfigurationInstance();
    if (returning != null) {
      priceView.setText(returning.priceText);
      buyButton.setEnabled(returning.buyEnabled);
      resultView.setText(returning.resultText);
    }

    // Создаем класс получения цены
    billingHelper = new LicenseGate(this);
    billingHelper.licenseGate = this;
    billingHelper.dataListener = this;
    billingHelper.signatureListener = this;

    // Если состояние восстановлено
    if (returning != null) {
      // The second flag differs between a restored screen and a fresh start; the restored texts
      // stay shown until a callback replaces them.
      billingHelper.configureRetry(false, false);
    } else {
      billingHelper.configureRetry(false, true);
    }
  }

  protected void onDestroy () {
    super.onDestroy();
    if (billingHelper != null) {
      // Releases the gate and clears the field, so the null check in onActivityResult skips it
      // afterwards.
      billingHelper.destroy();
      billingHelper = null;
    }
  }

  public Object onRetainNonConfigurationInstance () {
    // Captures what is on screen so the next instance can show it without waiting for the gate.
    PurchaseState ret = new PurchaseState();
    ret.priceText = priceView.getText().toString();
    ret.buyEnabled = buyButton.isEnabled();
    ret.resultText = resultView.getText().toString();
    return ret;
  }
  public static class PurchaseState {
    public String priceText;
    public boolean buyEnabled;
    public String resultText;
  }

  public void onClick (View v) {
    switch (v.getId()) {
    case R.id.Purchase_btOK:
      finish();
      break;

    case R.id.Purchase_btBuy:
      buy();
      break;
    }
  }

  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    // Only request code 1 is handled, the same number buy passes to checkWithNonce.
    if (requestCode != 1) { return; }
    if (billingHelper != null) {
      billingHelper.handleActivityResult(requestCode, resultCode, data);
    }
  }

  public void onResponse (LicenseResponse response) {
    // Ошибка инициализации покупок
    priceView.setText(getString(R.string.Purchase_tvPrice_Error_Setup));
    // The price line shows a fixed setup-error text, while the result line carries the gate's own
    // message.
    resultView.setText(response.getMessage());
  }

  public void onDataResponse (LicenseResponse response, ResponseExtras extras) {
    if (!response.isSuccess()) {
      // Ошибка запроса цены
      priceView.setText(getString(R.string.Purchase_tvPrice_Error_GetPrice));
      resultView.setText(response.getMessage() + "\n" + getString(R.string.Purchase_tvResult_CheckInternet));

    } else {
      // Если у нас уже есть сделанная покупка
      if (LicensePolicy.pauseAdjusted) {
        priceView.setText(getString(R.string.Purchase_tvPrice_YouAlreadyOwnFullVersion));
        resultView.setText(getString(R.string.Purchase_tvResult_ThankYou));

      } else {
        // Получаем цену
        SkuDetails sku = extras.getSkuDetails("f");
        // A missing entry leaves Buy disabled.
        if (sku == null) {
          priceView.setText(getString(R.string.Purchase_tvPrice_Error_GetPrice));
          resultView.setText(getString(R.string.Purchase_tvResult_NoFullVersion));
        } else {

          // Обрезаем в названии всё, начиная с " ("
          String title = sku.getTitle();
          // Example: a title "Full (extra)" becomes "Full", shown as "Full: " followed by the
          // price string.
          int iStartOfSuffix = title.indexOf(" (");
          if (iStartOfSuffix >= 0) {
            title = title.substring(0, iStartOfSuffix);
          }

          priceView.setText(title + ": " + sku.getPrice());
          buyButton.setEnabled(true);
        }
      }
    }
  }

  private void buy () {
    // Если кнопка не активизирована, значит что-то не так
    if (!buyButton.isEnabled()) { return; }

    // Покупаем
    billingHelper.checkWithNonce(1);
  }

  public void onSignedResponse (LicenseResponse response, final SignedLicenseResponse data) {
    if (response.isSuccess()) {
      // Если у нас уже есть сделанная покупка
      if (LicensePolicy.pauseAdjusted) {
        priceView.setText(getString(R.string.Purchase_tvPrice_YouBoughtFullVersion));
        resultView.setText(getString(R.string.Purchase_tvResult_ThankYou));
      } else {
        // The error text carries the purchase ID and the sent and received payloads; if building
        // those details throws, the exception is logged and only the plain text is shown.
        String text = getString(R.string.Purchase_tvResult_StrangeError);
        try {
          text += " ID = " + data.getId() +
                  ", Send Payload = " + billingHelper.getNonce() +
                  ", Received Payload = " + data.getPayload();
        } catch (Exception exc) {
          ExceptionLogger.logException(exc, "");
        }
        resultView.setText(text);
      }

      // Запрещаем дальнейшие покупки
      buyButton.setEnabled(false);

    } else {
      resultView.setText(response.getMessage());
    }
  }



  private LicenseGate billingHelper;

  private TextView priceView;
  private Button buyButton;
  private TextView resultView;
}
