/*
 * Builds the display strings and the numeric price for a subscription plan button. Title and
 * description both decide whether a free trial applies by matching the subscription id against the
 * branded monthly and yearly ids and reading that plan's trial length. Renewals never get trial
 * wording, even when a trial length is configured. The price parser turns the plan's price text
 * into a Double and falls back to 0.0, logging the failure.
 */
package tv.vhx.ui.subscription.utils

import java.util.Locale

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.inapp.Subscription
import tv.vhx.util.Branded

fun Subscription.formattedTitle(isRenew: Boolean, shortVersion: Boolean = false): String {
    // Only the two branded ids can carry a trial, and any other id gets 0.
    val freeTrialPeriod = when (id) {
        Branded.monthlySubscriptionId -> { Branded.getSvodMonthlyFreeTrialLength() }
        Branded.yearlySubscriptionId -> { Branded.getSvodYearlyFreeTrialLength() }
        else -> { 0 }
    }
    // For example, a monthly id with a trial length of 7 and isRenew false formats the trial
    // resource with "7". The same plan on renewal gets the plain monthly title.
    return if (!isRenew && freeTrialPeriod > 0) {
        val freeTrialTitleTextRes = if (shortVersion) R.string.subscription_confirmation_option_title_button_free_trial else R.string.subscription_plans_option_title_button_free_trial
        String.format(Locale.US, VHXApplication.getString(freeTrialTitleTextRes), freeTrialPeriod.toString())
    } else when (id) {
        Branded.monthlySubscriptionId -> {
            VHXApplication.getString(R.string.subscription_plans_monthly_option_title_button)
        }
        Branded.yearlySubscriptionId -> {
            VHXApplication.getString(R.string.subscription_plans_annually_option_title_button)
        }
        else -> {
            ""
        }
    }
}

fun Subscription.formattedDescription(isRenew: Boolean): String {
    val hasFreeTrial = when (id) {
        Branded.monthlySubscriptionId -> { Branded.getSvodMonthlyFreeTrialLength() > 0 }
        Branded.yearlySubscriptionId -> { Branded.getSvodYearlyFreeTrialLength() > 0 }
        else -> { false }
    }

    val hasFreeTrialAvailable = !isRenew && hasFreeTrial
    val descriptionRes = if (hasFreeTrialAvailable) R.string.subscription_plans_option_description_button_free_trial else R.string.subscription_plans_option_description_button
    // Any id other than the yearly one, including unknown ids, gets the month period text.
    val subscriptionPeriod = if (id == Branded.yearlySubscriptionId) {
        VHXApplication.getString(R.string.subscription_plans_option_period_year_text)
    } else {
        VHXApplication.getString(R.string.subscription_plans_option_period_month_text)
    }

    return String.format(Locale.US, VHXApplication.getString(descriptionRes), price, subscriptionPeriod)
}

fun Subscription.getPriceValue(): Double {
        // Keeps only the digits and dots of the price text before parsing it
        return price?.let {
            "([0-9.])+".toRegex().findAll(it).map { group -> group.value }.joinToString("").toDoubleOrNull()
        } ?: run {
            // Reached when price is null or the kept characters do not parse. For example, "$9.99"
            // keeps "9.99" and parses to 9.99, while "1.299.00" keeps all its characters and fails
            // to parse.
            AnalyticsClient.logException(NumberFormatException("Could not convert $price to double"))
            0.0
        }
    }
