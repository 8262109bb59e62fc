/*
 * Exposes SIM lookup, carrier classification, SMS sending and waiting, and USSD requests to React
 * Native JavaScript, and settles each call through a Promise. The lookups read the active
 * subscription list from SubscriptionManager and pick an entry by subscription id, then slot, then
 * the first entry. MCC/MNC come from SubscriptionInfo, with the network operator string as a
 * fallback, and feed mapCarrierId. Waiting for an SMS keeps one receiver, promise and timer in
 * fields, so only one awaitSms is tracked at a time, and clearSmsListener resets them on every
 * path. USSD calls keep their state locally, pairing the system callback with a 25-second
 * main-thread timer.
 */
package com.norvalor.ussd

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import androidx.core.app.ActivityCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray

class UssdModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * These four fields describe the one awaitSms call being tracked. awaitSms sets them together
   * and clearSmsListener resets them together.
   */
  private var smsReceiver: BroadcastReceiver? = null
  private var smsPromise: Promise? = null
  private var smsTimeoutHandler: Handler? = null
  private var smsTimeoutRunnable: Runnable? = null

  override fun getName(): String = "UssdModule"

  @ReactMethod
  fun getSimInfo(promise: Promise) {
    // Only READ_PHONE_STATE is checked. If reading the phone number fails inside the list, that
    // entry gets a null line1Number and the promise is not rejected.
    if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
      promise.reject("PERMISSION_DENIED", "READ_PHONE_STATE permission is required")
      return
    }
    promise.resolve(buildSubscriptionList())
  }

  /**
   * Does the same work as getSimInfo: checks the same permission and resolves the same array.
   */
  @ReactMethod
  fun listSubscriptions(promise: Promise) {
    if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
      promise.reject("PERMISSION_DENIED", "READ_PHONE_STATE permission is required")
      return
    }
    promise.resolve(buildSubscriptionList())
  }

  @ReactMethod
  fun detectCarrier(simSlot: Int?, subscriptionId: Int?, promise: Promise) {
    if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
      promise.reject("PERMISSION_DENIED", "READ_PHONE_STATE permission is required")
      return
    }
    val subscription = resolveSubscriptionInfo(simSlot, subscriptionId)
    // If no subscription matches, both codes are null and the carrier name is null, so
    // mapCarrierId returns "OTHER".
    val (mcc, mnc) = subscription?.let { getMccMnc(it) } ?: Pair(null, null)
    val carrierId = mapCarrierId(subscription?.carrierName?.toString(), mcc, mnc)
    promise.resolve(carrierId)
  }

  @ReactMethod
  fun sendSms(destination: String, message: String, subscriptionId: Int?, promise: Promise) {
    if (!hasPermission(Manifest.permission.SEND_SMS)) {
      promise.reject("PERMISSION_DENIED", "SEND_SMS permission is required")
      return
    }

    try {
      // A null subscriptionId uses the default SMS manager instead of a subscription-bound one.
      val smsManager = if (subscriptionId != null) {
        SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
      } else {
        SmsManager.getDefault()
      }
      // divideMessage splits text that is too long for one SMS, and more than one part goes
      // through the multipart call.
      val parts = smsManager.divideMessage(message)
      if (parts.size > 1) {
        smsManager.sendMultipartTextMessage(destination, null, parts, null, null)
      } else {
        smsManager.sendTextMessage(destination, null, message, null, null)
      }
      // No sent or delivery intents are passed, so true only means the send call returned without
      // throwing.
      promise.resolve(true)
    } catch (ex: Exception) {
      promise.reject("SMS_FAILED", "SMS sending failed: ${ex.message}")
    }
  }

  @ReactMethod
  fun awaitSms(from: String?, timeoutMs: Int?, promise: Promise) {
    if (!hasPermission(Manifest.permission.RECEIVE_SMS) || !hasPermission(Manifest.permission.READ_SMS)) {
      promise.reject("PERMISSION_DENIED", "RECEIVE_SMS and READ_SMS permissions are required")
      return
    }

    // Removes any earlier receiver and timer, so only the latest call's promise is stored.
    clearSmsListener()
    smsPromise = promise

    // The timer runs on the main looper, and a receiver registered without a handler also gets
    // onReceive on the main thread, so both touch the fields on one thread.
    smsTimeoutHandler = Handler(Looper.getMainLooper())
    // Keeps only the digits, so a null filter or one with no digits accepts messages from any
    // sender.
    val expectedNumber = normalizeNumber(from)

    smsReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
          return
        }

        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        // The parts of a multipart SMS are joined in order, and a part with a null body adds
        // nothing.
        val body = messages.joinToString(separator = "") { it.messageBody ?: "" }
        // The sender is read from the first part only.
        val sender = messages.firstOrNull()?.originatingAddress

        if (expectedNumber == null || matchesOrigin(sender, expectedNumber)) {
          // The promise is captured first because clearSmsListener sets the field to null.
          val pendingPromise = smsPromise
          clearSmsListener()
          pendingPromise?.resolve(body)
        }
      }
    }

    val filter = IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
    // On API 33 and above the receiver is registered as not exported; older versions use the
    // two-argument overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactContext.registerReceiver(smsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      reactContext.registerReceiver(smsReceiver, filter)
    }

    // Uses the same capture-then-clear order as the receiver, so whichever fires first removes the
    // other.
    smsTimeoutRunnable = Runnable {
      val pending = smsPromise
      clearSmsListener()
      pending?.reject("SMS_TIMEOUT", "Timed out waiting for SMS")
    }

    // A null timeout becomes 30000 ms.
    smsTimeoutHandler?.postDelayed(smsTimeoutRunnable!!, (timeoutMs ?: 30000).toLong())
  }

  @ReactMethod
  fun cancelSmsListener() {
    // Only clears the listener state; the stored promise is neither resolved nor rejected here.
    clearSmsListener()
  }

  @ReactMethod
  fun sendUssd(code: String, simSlot: Int?, promise: Promise) {
    // sendUssdRequest exists from API 26, so older devices are rejected before any lookup.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      promise.reject("UNSUPPORTED", "USSD requires Android O or higher")
      return
    }

    if (!hasPermission(Manifest.permission.CALL_PHONE)) {
      promise.reject("PERMISSION_DENIED", "CALL_PHONE permission is required")
      return
    }

    // Chooses a subscription by slot only; a null slot falls back to the first active
    // subscription.
    val subscriptionId = resolveSubscriptionId(simSlot, null)
    val telephonyManager = getTelephonyManagerForSubscription(subscriptionId)
    // getTelephonyManagerForSubscription returns null only for a null id, so both checks catch the
    // same case.
    if (telephonyManager == null || subscriptionId == null) {
      promise.reject("NO_SIM", "No active SIM found")
      return
    }

    // The same main handler delivers the USSD callback and hosts the timer, so removeCallbacks in
    // either callback cancels a timeout that has not run yet.
    val main = Handler(Looper.getMainLooper())
    val timeoutRunnable = Runnable {
      promise.reject("TIMEOUT", "USSD request timed out")
    }

    val callback = object : TelephonyManager.UssdResponseCallback() {
      override fun onReceiveUssdResponse(
        telephonyManager: TelephonyManager,
        request: String,
        response: CharSequence
      ) {
        main.removeCallbacks(timeoutRunnable)
        promise.resolve(response.toString())
      }

      override fun onReceiveUssdResponseFailed(
        telephonyManager: TelephonyManager,
        request: String,
        failureCode: Int
      ) {
        main.removeCallbacks(timeoutRunnable)
        promise.reject("USSD_FAILED", "USSD failed with code $failureCode")
      }
    }

    telephonyManager.sendUssdRequest(code, callback, main)
    // The fixed 25000 ms timer starts after the request is handed to the system.
    main.postDelayed(timeoutRunnable, 25000)
  }

  /**
   * Same flow as sendUssd, but the subscription is chosen by id; a null id uses the first active
   * subscription.
   */
  @ReactMethod
  fun sendRequest(ussdCode: String, subscriptionId: Int?, promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      promise.reject("UNSUPPORTED", "USSD requires Android O or higher")
      return
    }

    if (!hasPermission(Manifest.permission.CALL_PHONE)) {
      promise.reject("PERMISSION_DENIED", "CALL_PHONE permission is required")
      return
    }

    val resolvedSubscriptionId = resolveSubscriptionId(null, subscriptionId)
    val telephonyManager = getTelephonyManagerForSubscription(resolvedSubscriptionId)
    if (telephonyManager == null || resolvedSubscriptionId == null) {
      promise.reject("NO_SIM", "No active SIM found")
      return
    }

    val main = Handler(Looper.getMainLooper())
    val timeoutRunnable = Runnable {
      promise.reject("TIMEOUT", "USSD request timed out")
    }

    val callback = object : TelephonyManager.UssdResponseCallback() {
      override fun onReceiveUssdResponse(
        telephonyManager: TelephonyManager,
        request: String,
        response: CharSequence
      ) {
        main.removeCallbacks(timeoutRunnable)
        promise.resolve(response.toString())
      }

      override fun onReceiveUssdResponseFailed(
        telephonyManager: TelephonyManager,
        request: String,
        failureCode: Int
      ) {
        main.removeCallbacks(timeoutRunnable)
        promise.reject("USSD_FAILED", "USSD failed with code $failureCode")
      }
    }

    telephonyManager.sendUssdRequest(ussdCode, callback, main)
    main.postDelayed(timeoutRunnable, 25000)
  }

  private fun hasPermission(permission: String): Boolean {
    return ActivityCompat.checkSelfPermission(reactContext, permission) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Any exception from the lookup, such as a missing permission, gives null instead of failing the
   * whole list.
   */
  private fun getLine1Number(subscriptionId: Int): String? {
    return try {
      val telephonyManager =
        reactContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      telephonyManager.createForSubscriptionId(subscriptionId).line1Number
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Builds one map per active subscription; a null list from the system gives an empty array.
   */
  private fun buildSubscriptionList(): WritableArray {
    val results = Arguments.createArray()
    val subscriptionManager =
      reactContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
    val subscriptions = subscriptionManager.activeSubscriptionInfoList ?: emptyList()
    subscriptions.forEach { info ->
      val (mcc, mnc) = getMccMnc(info)

      val map = Arguments.createMap()
      map.putInt("slotIndex", info.simSlotIndex)
      map.putInt("subscriptionId", info.subscriptionId)
      map.putString("carrierName", info.carrierName?.toString())
      map.putString("line1Number", getLine1Number(info.subscriptionId))
      // Missing parts become empty strings, so "724" and "05" give "72405", and two nulls give "".
      map.putString("mccmnc", (mcc ?: "") + (mnc ?: ""))
      map.putString("carrierId", mapCarrierId(info.carrierName?.toString(), mcc, mnc))
      results.pushMap(map)
    }

    return results
  }

  /**
   * An id takes precedence over a slot. An id with no match returns null even when a matching slot
   * was also given.
   */
  private fun resolveSubscriptionInfo(simSlot: Int?, subscriptionId: Int?): SubscriptionInfo? {
    val subscriptionManager =
      reactContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
    val subscriptions = subscriptionManager.activeSubscriptionInfoList ?: emptyList()
    return when {
      subscriptionId != null -> subscriptions.firstOrNull { it.subscriptionId == subscriptionId }
      simSlot != null -> subscriptions.firstOrNull { it.simSlotIndex == simSlot }
      else -> subscriptions.firstOrNull()
    }
  }

  /**
   * Exceptions from unregistering are ignored so the fields are always reset afterwards.
   */
  private fun clearSmsListener() {
    try {
      smsReceiver?.let { reactContext.unregisterReceiver(it) }
    } catch (_: Exception) {
      // Ignore if not registered
    }
    smsReceiver = null
    smsPromise = null
    if (smsTimeoutRunnable != null && smsTimeoutHandler != null) {
      smsTimeoutHandler?.removeCallbacks(smsTimeoutRunnable!!)
    }
    smsTimeoutRunnable = null
    smsTimeoutHandler = null
  }

  /**
   * Because contains covers endsWith, any occurrence of the expected digits counts. For example,
   * expected "4040" matches "+55 11 4040-1234", which normalizes to "551140401234".
   */
  private fun matchesOrigin(origin: String?, expected: String): Boolean {
    val normalized = normalizeNumber(origin) ?: return false
    return normalized.endsWith(expected) || normalized.contains(expected)
  }

  /**
   * For example, "+55 (11) 98765-4321" becomes "5511987654321", and "abc" becomes null because no
   * digits remain.
   */
  private fun normalizeNumber(value: String?): String? {
    if (value == null) {
      return null
    }
    val digits = value.filter { it.isDigit() }
    return if (digits.isBlank()) null else digits
  }

  private fun getMccMnc(info: SubscriptionInfo): Pair<String?, String?> {
    var mcc: String? = null
    var mnc: String? = null

    // From API 29 the string getters can return null. Before that the Int getters always give
    // non-blank text, and MNC 5 is padded to "05".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      mcc = info.mccString
      mnc = info.mncString
    } else {
      mcc = info.mcc.toString()
      mnc = info.mnc.toString().padStart(2, '0')
    }

    // On older versions the strings are never blank, so this fallback only runs from API 29 on.
    if (mcc.isNullOrBlank() || mnc.isNullOrBlank()) {
      val telephonyManager = getTelephonyManagerForSubscription(info.subscriptionId)
      val networkOperator = telephonyManager?.networkOperator
      // The operator string starts with a three-digit MCC, and the rest is the MNC, so "72405"
      // splits into "724" and "05".
      if (!networkOperator.isNullOrBlank() && networkOperator.length >= 5) {
        mcc = networkOperator.substring(0, 3)
        mnc = networkOperator.substring(3)
      }
    }

    return Pair(mcc, mnc)
  }

  private fun resolveSubscriptionId(simSlot: Int?, subscriptionId: Int?): Int? {
    val info = resolveSubscriptionInfo(simSlot, subscriptionId)
    return info?.subscriptionId
  }

  /**
   * Returns a manager bound to the given subscription; a null id gives null.
   */
  private fun getTelephonyManagerForSubscription(subscriptionId: Int?): TelephonyManager? {
    if (subscriptionId == null) {
      return null
    }
    val telephonyManager =
      reactContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    return telephonyManager.createForSubscriptionId(subscriptionId)
  }

  /**
   * Name checks run first and in this order, and they match substrings anywhere in the lowercased
   * name: "TIM Brasil" gives "TIM", and a name containing "claro" returns before "tim" is tested.
   */
  private fun mapCarrierId(carrierName: String?, mcc: String?, mnc: String?): String {
    val normalized = carrierName?.lowercase() ?: ""
    if (normalized.contains("claro")) {
      return "CLARO"
    }
    if (normalized.contains("embratel")) {
      return "CLARO"
    }
    if (normalized.contains("tim")) {
      return "TIM"
    }
    if (normalized.contains("vivo") || normalized.contains("telefonica")) {
      return "VIVO"
    }

    // Only used when no name check matched. A null name with codes "724" and "05" gives "72405",
    // which maps to "CLARO", and any code not listed gives "OTHER".
    val mccmnc = (mcc ?: "") + (mnc ?: "")
    return when (mccmnc) {
      "72403", "72405", "72428", "72438", "72439" -> "CLARO"
      "72410", "72406", "72411", "72423", "72424" -> "VIVO"
      "72402", "72404", "72408" -> "TIM"
      else -> "OTHER"
    }
  }
}
