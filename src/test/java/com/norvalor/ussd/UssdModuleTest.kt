/*
 * Drives UssdModule's React methods under Robolectric, each through a RecordingPromise that
 * collects whatever the method resolves or rejects with, so a test compares a list of outcomes.
 * Every test starts in startApp, which launches MainActivity and takes the module from the host's
 * map. The test then shapes the fake phone: granted permissions, active subscriptions,
 * per-subscription TelephonyManagers and USSD answers held by ShadowUssdNetwork. SMS broadcasts,
 * USSD answers and timeouts land only when idle advances the main looper. Assertions made between
 * idle calls therefore pin down exactly when each promise settles.
 */
package com.norvalor.ussd

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.SEND_SMS
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.android.internal.telephony.ISms
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.norvalor.MainActivity
import com.norvalor.network.ShadowUssdNetwork
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UssdModuleTest {
  /**
   * Keeps every outcome in call order. A one-element list therefore proves the promise settled
   * exactly once, and an empty list proves it has not settled yet.
   */
  class RecordingPromise : Promise {
    val results = mutableListOf<Any?>()

    override fun resolve(value: Any?) {
      results += value
    }

    override fun reject(code: String, message: String) {
      // A rejection becomes one "CODE: message" string. eachJobIsDeniedWithoutItsPermission
      // recovers the code by cutting at the first colon.
      results += "$code: $message"
    }
  }

  private val app get() = RuntimeEnvironment.getApplication()
  private lateinit var module: UssdModule

  @Before
  fun startApp() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    // The host builds its module map once and caches it, so this is the same UssdModule instance
    // the app registered.
    module = (app as ReactApplication).reactNativeHost.nativeModules["UssdModule"] as UssdModule
  }

  /**
   * Grants to the application only what is listed; everything else stays denied, which
   * eachJobIsDeniedWithoutItsPermission relies on.
   */
  private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

  /**
   * Each array is destructured as id, slot, carrier name, MCC and MNC, and MCC or MNC may be null.
   * Each call replaces the whole active list, which lets ussdFailsTimesOutOrFindsNoSim start with
   * no SIM and add one later.
   */
  private fun sims(vararg sims: Array<Any?>) =
      shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
          *sims.map { (id, slot, name, mcc, mnc) ->
            SubscriptionInfoBuilder.newBuilder().setId(id as Int).setSimSlotIndex(slot as Int)
                .setCarrierName(name as String).setMcc(mcc as String?).setMnc(mnc as String?).buildSubscriptionInfo()
          }.toTypedArray())

  /**
   * Registers a new instance with the default TelephonyManager's shadow, so one created for that
   * subscription is this object. A second call for the same id replaces it and loses earlier
   * settings, so each test calls this once per subscription.
   */
  private fun phone(subscriptionId: Int): TelephonyManager {
    val phone = TelephonyManager(app, subscriptionId)
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setTelephonyManagerForSubscriptionId(subscriptionId, phone)
    return phone
  }

  /**
   * Extracts the USSD shadow of that subscription's own TelephonyManager, so answers are set per
   * SIM.
   */
  private fun network(subscriptionId: Int) = Shadow.extract<ShadowUssdNetwork>(phone(subscriptionId))

  /**
   * Returns the outcomes right after the call without idling, so it suits only calls that settle
   * synchronously.
   */
  private fun settle(call: (Promise) -> Unit) = RecordingPromise().also(call).results

  /**
   * Advances the paused main looper's clock by millis and runs what falls due; idle() runs only
   * tasks already due.
   */
  private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  /** Delivers an SMS_RECEIVED broadcast of one SMS-DELIVER PDU (UCS-2 text) a part. */
  private fun receiveSms(from: String, vararg parts: String) {
    // Only digits are kept, so "+55 11 98765-4321" becomes "5511987654321", which has 13 digits.
    val digits = from.filter(Char::isDigit)
    // An odd count gets an F, then each pair is swapped: 55 11 98 76 54 32 1F becomes 55 11 89 67
    // 45 23 F1.
    val address = (if (digits.length % 2 == 0) digits else digits + "F").chunked(2).joinToString("") { it.reversed() }
    // Each part becomes a separate PDU in one broadcast; the awaitSms test expects their texts
    // joined in order.
    val pdus = parts.map { text ->
      val body = text.toByteArray(Charsets.UTF_16BE)
      // The first %02X is the digit count (13 gives 0D), not a byte length. The last is the
      // UTF-16BE body length in bytes, so "Seu codigo: " (12 chars) gives 24, written 18.
      val header = "0004%02X91%s000852507161000000%02X".format(digits.length, address, body.size)
      // toInt(16).toByte() wraps values above 127: F1 = 241 becomes -15, which has the same bits.
      header.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + body
    }
    // Extras follow the platform SMS_RECEIVED layout: "pdus" as an array of byte arrays, and
    // "format" naming the encoding.
    app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus.toTypedArray<Any>()).putExtra("format", "3gpp"))
    // The broadcast is dispatched on the main looper, so it reaches the module only when this
    // idles.
    idle()
  }

  @Test
  fun listsEachActiveSimUnderBothNames() {
    grant(READ_PHONE_STATE)
    sims(arrayOf(1, 0, "Claro BR", "724", "05"), arrayOf(2, 1, "Operadora", "724", "10"))
    shadowOf(phone(1)).setLine1Number("+5511900000001")
    shadowOf(phone(2)).setLine1Number("+5521900000002")
    // Both calls return this same list. mccmnc joins the two codes ("724" + "05" = "72405"), and a
    // carrier name such as Claro BR gives CLARO.
    val expected = listOf(
        mapOf("slotIndex" to 0, "subscriptionId" to 1, "carrierName" to "Claro BR", "line1Number" to "+5511900000001",
            "mccmnc" to "72405", "carrierId" to "CLARO"),
        mapOf("slotIndex" to 1, "subscriptionId" to 2, "carrierName" to "Operadora", "line1Number" to "+5521900000002",
            "mccmnc" to "72410", "carrierId" to "VIVO"))
    assertEquals(listOf(expected), settle(module::getSimInfo))
    assertEquals(listOf(expected), settle(module::listSubscriptions))
  }

  @Test
  fun detectsCarrierByNameThenTableThenNetworkOperator() {
    grant(READ_PHONE_STATE)
    sims(arrayOf(11, 0, "Claro", "724", "10"), arrayOf(12, 1, "", "724", "04"), arrayOf(13, 2, "", "999", null))
    shadowOf(phone(13)).setNetworkOperator("72406")
    // The first argument is a slot and the second a subscription id. With neither given, SIM 11's
    // name wins over its code: 72410 maps to VIVO in the listing test, yet the result is CLARO.
    // Nameless SIM 12 falls back to 72404 for TIM. SIM 13, with 999 and no MNC, falls back to its
    // network operator 72406 for VIVO. Unknown subscription 99 gives OTHER even though slot 0
    // holds a SIM.
    assertEquals(listOf("CLARO"), settle { module.detectCarrier(null, null, it) })
    assertEquals(listOf("TIM"), settle { module.detectCarrier(null, 12, it) })
    assertEquals(listOf("VIVO"), settle { module.detectCarrier(2, null, it) })
    assertEquals(listOf("OTHER"), settle { module.detectCarrier(0, 99, it) })
    // Below Android Q the codes come as numbers, and MNC "04" as 4.
    val sdk = Build.VERSION.SDK_INT
    // The static field is changed for the whole JVM, so the finally restores Robolectric's level
    // even if the assertion fails.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
    try {
      assertEquals(listOf("TIM"), settle { module.detectCarrier(null, 12, it) })
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun sendsSmsThroughSmsManager() {
    grant(SEND_SMS)
    // Robolectric has no phone SMS service, which SmsManager.getDefault() asks for the SIM to split a text for: an
    // empty one, looked up afresh each time as it has no binder to watch.
    ShadowServiceManager.addBinderService("isms", ISms::class.java, ReflectionHelpers.createNullProxy(ISms::class.java))
    TelephonyManager.disableServiceHandleCaching()
    // A null subscription sends through SmsManager.getDefault(), while 2 uses the manager for
    // subscription 2, as the lookups below check.
    assertEquals(listOf(true), settle { module.sendSms("+5511987654321", "SALDO", null, it) })
    assertEquals("SALDO", shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.text)
    assertEquals(listOf(true), settle { module.sendSms("+5511987654322", "PLANO", 2, it) })
    val sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(2)).lastSentTextMessageParams
    assertEquals(listOf("+5511987654322", "PLANO"), listOf(sent.destinationAddress, sent.text))
    // 14 characters × 20 = 280, more than one SMS holds, so the multipart call is expected and its
    // parts joined give the text back.
    val long = "SALDO E PLANO ".repeat(20)
    assertEquals(listOf(true), settle { module.sendSms("+5511987654321", long, null, it) })
    assertEquals(long, shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams.parts.joinToString(""))
    // SmsManager refuses an empty destination with "Invalid destinationAddress", and the module
    // passes that message on under SMS_FAILED.
    assertEquals(listOf("SMS_FAILED: SMS sending failed: Invalid destinationAddress"),
        settle { module.sendSms("", "SALDO", null, it) })
  }

  @Test
  fun awaitsTheSmsOfTheExpectedSender() {
    grant(RECEIVE_SMS, READ_SMS)
    val promise = RecordingPromise()
    // The first sender's digits, 5521911112222, lack 987654321, while the second's, 5511987654321,
    // end with it.
    module.awaitSms("987654321", 60000, promise)
    receiveSms("+55 21 91111-2222", "Outro")
    // A non-matching SMS neither settles nor ends the wait, so the later match still resolves it.
    assertEquals(listOf<Any?>(), promise.results)
    receiveSms("+55 11 98765-4321", "Seu codigo: ", "4321")
    assertEquals(listOf("Seu codigo: 4321"), promise.results)
  }

  @Test
  fun smsWaitTimesOutOrIsCancelled() {
    grant(RECEIVE_SMS, READ_SMS)
    val timedOut = RecordingPromise()
    module.awaitSms("987654321", 1000, timedOut)
    // The timeout is in milliseconds: at 999 ms the wait is pending, and the 1000th ms rejects it.
    idle(999)
    assertEquals(listOf<Any?>(), timedOut.results)
    idle(1)
    assertEquals(listOf("SMS_TIMEOUT: Timed out waiting for SMS"), timedOut.results)

    val cancelled = RecordingPromise()
    module.awaitSms(null, 1000, cancelled)
    // The promise is left unsettled, and neither the SMS below nor 2000 ms, past the 1000 ms
    // timeout, settles it.
    module.cancelSmsListener()
    receiveSms("+5511987654321", "Codigo 1234")
    idle(2000)
    assertEquals(listOf<Any?>(), cancelled.results)
  }

  @Test
  fun runsUssdOnTheSimAskedFor() {
    grant(CALL_PHONE)
    sims(arrayOf(11, 0, "Claro", "724", "05"), arrayOf(12, 1, "TIM", "724", "04"))
    network(11).setUssdResponse("*222#", "Saldo: R$ 5,00")
    network(12).setUssdResponse("*222#", "Saldo: R$ 9,00")
    // sendUssd takes a slot and sendRequest a subscription id. Slot 1 is subscription 12 (9,00),
    // and subscription 11 is slot 0 (5,00).
    val bySlot = RecordingPromise().also { module.sendUssd("*222#", 1, it) }
    val byId = RecordingPromise().also { module.sendRequest("*222#", 11, it) }
    // Idling 25000 ms also passes the USSD timeout. Each list still holds one entry, so an
    // answered request is not rejected afterwards.
    idle(25000)
    assertEquals(listOf("Saldo: R$ 9,00"), bySlot.results)
    assertEquals(listOf("Saldo: R$ 5,00"), byId.results)
  }

  @Test
  fun ussdFailsTimesOutOrFindsNoSim() {
    grant(CALL_PHONE)
    // With no active subscription, the call is rejected at once.
    assertEquals(listOf("NO_SIM: No active SIM found"), settle { module.sendUssd("*222#", null, it) })
    sims(arrayOf(11, 0, "Claro", "724", "05"))
    // Slot 1 has no SIM (only slot 0 does), and the call fails rather than using another SIM.
    assertEquals(listOf("NO_SIM: No active SIM found"), settle { module.sendUssd("*222#", 1, it) })
    network(11).setUssdFailure("*111#", -1)
    val failed = RecordingPromise().also { module.sendUssd("*111#", 0, it) }
    // A null SIM picks the only active one, since the result is a timeout, not NO_SIM. *333# has
    // nothing set, so only the timeout settles it.
    val unanswered = RecordingPromise().also { module.sendRequest("*333#", null, it) }
    // By 24999 ms the failure has arrived while the silent request is pending; one more ms reaches
    // the 25000 ms timeout.
    idle(24999)
    assertEquals(listOf("USSD_FAILED: USSD failed with code -1"), failed.results)
    assertEquals(listOf<Any?>(), unanswered.results)
    idle(1)
    assertEquals(listOf("TIMEOUT: USSD request timed out"), unanswered.results)
  }

  @Test
  fun eachJobIsDeniedWithoutItsPermission() {
    // RECEIVE_SMS alone denies every method, awaitSms included, which also needs the READ_SMS
    // granted in the SMS tests.
    grant(RECEIVE_SMS)
    val denied = listOf(
        settle(module::getSimInfo), settle(module::listSubscriptions), settle { module.detectCarrier(null, null, it) },
        settle { module.sendSms("+5511987654321", "SALDO", null, it) }, settle { module.awaitSms(null, null, it) },
        settle { module.sendUssd("*222#", null, it) }, settle { module.sendRequest("*222#", null, it) })
    // single() throws unless every call settled synchronously exactly once, and distinct() must
    // leave only PERMISSION_DENIED across all seven.
    assertEquals(listOf("PERMISSION_DENIED"), denied.map { it.single().toString().substringBefore(':') }.distinct())
  }
}
