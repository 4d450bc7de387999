/*
 * Lists the value types a BrameTor can hold, each paired with the lowercase string used for it in
 * stored data. Strings turn into constants through a lookup map, and single string checks compare
 * against each constant's text.
 */
package com.belvania.fieldtrials.backend.db.models

enum class BrameTorType(val stringValue: String) {
    INTEGER("integer"),
    DECIMAL("decimal"),
    CHOICE("choice"),
    ENTITY("entity"),
    DATE("date"),
    GEO("geo"),
    LOCATION("location"),
    STRING("string"),
    STRING_LONG("string_long"),
    PICTURE("picture"),
    MULTI_PICTURES("multi_pictures"),
    VIDEO("video"),
    SIGNATURE("signature"),
    BARCODE("barcode"),
    FILE("file");

    companion object {
        /**
         * Built once when the companion loads, so each lookup is a hash hit rather than a scan of
         * values().
         */
        private val stringToEnumMap: Map<String, BrameTorType> = values().associateBy { it.stringValue }

        fun fromString(value: String): BrameTorType {
            // The input is lowercased first, so "DATE" and "date" both give DATE, while an unknown
            // string throws IllegalArgumentException rather than returning null.
            return stringToEnumMap[value.lowercase()] ?: throw IllegalArgumentException("Unknown BrameTorType: $value")
        }

        /**
         * These checks compare exactly without lowercasing, so "Integer" returns false here even
         * though fromString accepts it.
         */
        fun isIntegerType(type: String): Boolean = type == INTEGER.stringValue
        fun isDecimalType(type: String): Boolean = type == DECIMAL.stringValue
        fun isChoiceType(type: String): Boolean = type == CHOICE.stringValue
        fun isEntityType(type: String): Boolean = type == ENTITY.stringValue
        fun isDateType(type: String): Boolean = type == DATE.stringValue
        fun isGeoType(type: String): Boolean = type == GEO.stringValue
        fun isLocationType(type: String): Boolean = type == LOCATION.stringValue
        fun isStringType(type: String): Boolean = type == STRING.stringValue
        fun isStringLongType(type: String): Boolean = type == STRING_LONG.stringValue
        fun isPictureType(type: String): Boolean = type == PICTURE.stringValue
        fun isMultiPicturesType(type: String): Boolean = type == MULTI_PICTURES.stringValue
        fun isVideoType(type: String): Boolean = type == VIDEO.stringValue
        fun isSignatureType(type: String): Boolean = type == SIGNATURE.stringValue
        fun isBarcodeType(type: String): Boolean = type == BARCODE.stringValue
        fun isFileType(type: String): Boolean = type == FILE.stringValue
    }
}
