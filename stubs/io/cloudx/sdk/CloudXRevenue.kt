// Stand-in for the CloudX ad SDK (an ad service, not rebuilt here): revenue data and the arbiter's
// bids, configuration and result.
package io.cloudx.sdk

import java.util.UUID

class CloudXRevenuePlatform private constructor(val name: String) {
    companion object {
        val ADMOB = CloudXRevenuePlatform("AdMob")
        val GAM = CloudXRevenuePlatform("GAM")
        val INMOBI = CloudXRevenuePlatform("InMobi")

        fun custom(name: String) = CloudXRevenuePlatform(name)
    }
}

enum class CloudXRevenuePrecision { UNDEFINED, EXACT, ESTIMATED, PUBLISHER_DEFINED }

class CloudXRevenueData private constructor(
    val platform: CloudXRevenuePlatform,
    val revenue: Double,
    val adFormat: String,
    /** The optional fields the builder was given, by name. */
    val details: Map<String, Any?>,
) {
    class Builder internal constructor(
        private val platform: CloudXRevenuePlatform,
        private val revenue: Double,
        private val adFormat: String,
    ) {
        private val details = linkedMapOf<String, Any?>()

        fun currencyCode(value: String?) = apply { details["currencyCode"] = value }
        fun precision(value: CloudXRevenuePrecision?) = apply { details["precision"] = value }
        fun networkName(value: String?) = apply { details["networkName"] = value }
        fun adUnitId(value: String?) = apply { details["adUnitId"] = value }
        fun thirdPartyAdPlacementId(value: String?) = apply { details["thirdPartyAdPlacementId"] = value }
        fun creativeId(value: String?) = apply { details["creativeId"] = value }
        fun networkPlacement(value: String?) = apply { details["networkPlacement"] = value }
        fun countryCode(value: String?) = apply { details["countryCode"] = value }
        fun userSegment(value: String?) = apply { details["userSegment"] = value }

        fun build() = CloudXRevenueData(platform, revenue, adFormat, details)
    }

    companion object {
        fun builder(platform: CloudXRevenuePlatform, revenue: Double, adFormat: String) = Builder(platform, revenue, adFormat)
    }
}

enum class CloudXArbiterPlatform { CLOUDX, LEVELPLAY, PUBMATIC, CUSTOM, ADMOB, GAM }

enum class CloudXArbiterPrecision {
    UNDEFINED, EXACT, ESTIMATED, PUBLISHER_DEFINED;

    companion object {
        fun of(value: String): CloudXArbiterPrecision = entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: UNDEFINED
    }
}

class CloudXArbiterBid private constructor(
    val platform: CloudXArbiterPlatform,
    val platformName: String,
    val revenue: Double,
    val extras: Map<String, String>,
) {
    val bidId: String = UUID.randomUUID().toString()

    companion object {
        fun cloudX(ad: CloudXAd) = CloudXArbiterBid(CloudXArbiterPlatform.CLOUDX, ad.networkName, ad.revenue, ad.adValues)

        fun levelPlay(networkName: String, revenue: Double, precision: String, extras: Map<String, String>) =
            CloudXArbiterBid(CloudXArbiterPlatform.LEVELPLAY, networkName, revenue, extras)

        fun pubmatic(price: Double, partnerName: String?, extras: Map<String, String>) =
            CloudXArbiterBid(CloudXArbiterPlatform.PUBMATIC, partnerName ?: "PubMatic", price, extras)

        fun custom(
            platformName: String,
            networkName: String,
            revenuePerImpressionUSD: Double,
            precision: CloudXArbiterPrecision,
            extras: Map<String, String>,
        ) = CloudXArbiterBid(CloudXArbiterPlatform.CUSTOM, platformName, revenuePerImpressionUSD, extras)

        fun adMob(adUnitId: String, networkName: String, manualRevenuePerImpressionUSD: Double?, extras: Map<String, String>) =
            CloudXArbiterBid(CloudXArbiterPlatform.ADMOB, networkName, manualRevenuePerImpressionUSD ?: 0.0, extras)

        fun gam(adUnitId: String, networkName: String, manualRevenuePerImpressionUSD: Double?, extras: Map<String, String>) =
            CloudXArbiterBid(CloudXArbiterPlatform.GAM, networkName, manualRevenuePerImpressionUSD ?: 0.0, extras)
    }
}

class CloudXArbiterConfiguration private constructor(val bids: List<CloudXArbiterBid>) {
    class Builder internal constructor(private val bids: List<CloudXArbiterBid>) {
        fun build() = CloudXArbiterConfiguration(bids)
    }

    companion object {
        fun builder(bids: List<CloudXArbiterBid>) = Builder(bids)
    }
}

class CloudXArbiterResult(
    val id: String,
    val platform: CloudXArbiterPlatform,
    val platformName: String,
    val bidId: String?,
    val extras: Map<String, String>,
)

interface CloudXArbiterListener {
    fun onCompleted(result: CloudXArbiterResult)
}
