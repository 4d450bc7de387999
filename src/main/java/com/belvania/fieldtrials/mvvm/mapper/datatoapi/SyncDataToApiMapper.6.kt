package com.belvania.fieldtrials.mvvm.mapper.datatoapi

import com.belvania.fieldtrials.backend.db.models.AbstractFact

// File-level functions that map sync data to the API model. Among them are functions that
// read and write the indexed measurement values and measurement units of an AbstractFact,
// selecting the field by index (0 to 79).

fun AbstractFact.setCountryId(id: Int) {
    country_id = id
}

fun AbstractFact.getCountryId() = country_id

fun AbstractFact.setTrialId(id: Int) {
    this.trial_id = id
}

fun AbstractFact.getTrialId() = trial_id


fun AbstractFact.setCountryName(countryName: String?) {
    this.country_name = countryName
}

fun AbstractFact.getCountryName() = country_name

fun AbstractFact.setCycle(cycle: Long) {
    this.cycle = cycle
}

fun AbstractFact.getCycle() = cycle

fun AbstractFact.setOriginal(isOriginal: Boolean) {
    this.original = isOriginal
}

fun AbstractFact.getOriginal() = original

fun AbstractFact.setFacilityCode(code: String?) {
    this.facility_code = code
}

fun AbstractFact.getFacilityCode() = facility_code

fun AbstractFact.setTrialName(trialName: String?) {
    this.trial_name = trialName
}

fun AbstractFact.getTrialName() = trial_name

fun AbstractFact.setTrackableCode(trackableCode: String?) {
    this.trackable_code = trackableCode
}

fun AbstractFact.getTrackableCode() = trackable_code

/**
 * setDate and setDateTimestamp write the same date field, so the last call wins. getDate returns
 * whichever form was stored last.
 */
fun AbstractFact.setDate(day: String?) {
    this.date = day

}
/**
 * A null day is stored as the text "null", because toString on a null Long returns that string.
 * getDateAsTimestamp then fails to parse it with NumberFormatException rather than returning null.
 */
fun AbstractFact.setDateTimestamp(day: Long?) {
    this.date = day.toString()

}

/**
 * Returns null for a missing or empty date, so only a stored, non-empty value reaches the parse.
 */
fun AbstractFact.getDateAsTimestamp(): Long? {
    return if (this.date.isNullOrEmpty()) {
        null
    } else {
        // toLong throws NumberFormatException for any non-numeric text, such as a value stored
        // through setDate. Only digit strings round-trip; for example "1700000000000" becomes
        // 1700000000000L.
        this.date!!.toLong()
    }
}

fun AbstractFact.getDate() = date

fun AbstractFact.setTime(time: String?) {
    this.time = time
}

fun AbstractFact.getTime() = time

fun AbstractFact.getMeasurementUnit(index: Int): String?{
    // Indices above 80 throw IllegalArgumentException. Index 80 and negative indices pass this
    // check but match no branch, so they return null, the same as a stored null unit.
    require(index <= 80)

    return when (index) {
        0 -> mes_unit_0
        1 -> mes_unit_1
        2 -> mes_unit_2
        3 -> mes_unit_3
        4 -> mes_unit_4
        5 -> mes_unit_5
        6 -> mes_unit_6
        7 -> mes_unit_7
        8 -> mes_unit_8
        9 -> mes_unit_9
        10 -> mes_unit_10
        11 -> mes_unit_11
        12 -> mes_unit_12
        13 -> mes_unit_13
        14 -> mes_unit_14
        15 -> mes_unit_15
        16 -> mes_unit_16
        17 -> mes_unit_17
        18 -> mes_unit_18
        19 -> mes_unit_19
        20 -> mes_unit_20
        21 -> mes_unit_21
        22 -> mes_unit_22
        23 -> mes_unit_23
        24 -> mes_unit_24
        25 -> mes_unit_25
        26 -> mes_unit_26
        27 -> mes_unit_27
        28 -> mes_unit_28
        29 -> mes_unit_29
        30 -> mes_unit_30
        31 -> mes_unit_31
        32 -> mes_unit_32
        33 -> mes_unit_33
        34 -> mes_unit_34
        35 -> mes_unit_35
        36 -> mes_unit_36
        37 -> mes_unit_37
        38 -> mes_unit_38
        39 -> mes_unit_39
        40 -> mes_unit_40
        41 -> mes_unit_41
        42 -> mes_unit_42
        43 -> mes_unit_43
        44 -> mes_unit_44
        45 -> mes_unit_45
        46 -> mes_unit_46
        47 -> mes_unit_47
        48 -> mes_unit_48
        49 -> mes_unit_49
        50 -> mes_unit_50
        51 -> mes_unit_51
        52 -> mes_unit_52
        53 -> mes_unit_53
        54 -> mes_unit_54
        55 -> mes_unit_55
        56 -> mes_unit_56
        57 -> mes_unit_57
        58 -> mes_unit_58
        59 -> mes_unit_59
        60 -> mes_unit_60
        61 -> mes_unit_61
        62 -> mes_unit_62
        63 -> mes_unit_63
        64 -> mes_unit_64
        65 -> mes_unit_65
        66 -> mes_unit_66
        67 -> mes_unit_67
        68 -> mes_unit_68
        69 -> mes_unit_69
        70 -> mes_unit_70
        71 -> mes_unit_71
        72 -> mes_unit_72
        73 -> mes_unit_73
        74 -> mes_unit_74
        75 -> mes_unit_75
        76 -> mes_unit_76
        77 -> mes_unit_77
        78 -> mes_unit_78
        79 -> mes_unit_79
        else -> null
    }
}


fun AbstractFact.setMeasurements(index: Int, value: String?) {

    // Same bound as the unit accessors: indices above 80 throw IllegalArgumentException. Index 80
    // and negative indices pass the check and change nothing, because the when below has no else
    // branch.
    require(index <= 80)

    // Each index writes only its own mes_ field, so a value and its unit for the same index are
    // set by two separate calls, one here and one to setMeasurementUnits.
    when (index) {
        0 -> mes_0 = value
        1 -> mes_1 = value
        2 -> mes_2 = value
        3 -> mes_3 = value
        4 -> mes_4 = value
        5 -> mes_5 = value
        6 -> mes_6 = value
        7 -> mes_7 = value
        8 -> mes_8 = value
        9 -> mes_9 = value
        10 -> mes_10 = value
        11 -> mes_11 = value
        12 -> mes_12 = value
        13 -> mes_13 = value
        14 -> mes_14 = value
        15 -> mes_15 = value
        16 -> mes_16 = value
        17 -> mes_17 = value
        18 -> mes_18 = value
        19 -> mes_19 = value
        20 -> mes_20 = value
        21 -> mes_21 = value
        22 -> mes_22 = value
        23 -> mes_23 = value
        24 -> mes_24 = value
        25 -> mes_25 = value
        26 -> mes_26 = value
        27 -> mes_27 = value
        28 -> mes_28 = value
        29 -> mes_29 = value
        30 -> mes_30 = value
        31 -> mes_31 = value
        32 -> mes_32 = value
        33 -> mes_33 = value
        34 -> mes_34 = value
        35 -> mes_35 = value
        36 -> mes_36 = value
        37 -> mes_37 = value
        38 -> mes_38 = value
        39 -> mes_39 = value
        40 -> mes_40 = value
        41 -> mes_41 = value
        42 -> mes_42 = value
        43 -> mes_43 = value
        44 -> mes_44 = value
        45 -> mes_45 = value
        46 -> mes_46 = value
        47 -> mes_47 = value
        48 -> mes_48 = value
        49 -> mes_49 = value
        50 -> mes_50 = value
        51 -> mes_51 = value
        52 -> mes_52 = value
        53 -> mes_53 = value
        54 -> mes_54 = value
        55 -> mes_55 = value
        56 -> mes_56 = value
        57 -> mes_57 = value
        58 -> mes_58 = value
        59 -> mes_59 = value
        60 -> mes_60 = value
        61 -> mes_61 = value
        62 -> mes_62 = value
        63 -> mes_63 = value
        64 -> mes_64 = value
        65 -> mes_65 = value
        66 -> mes_66 = value
        67 -> mes_67 = value
        68 -> mes_68 = value
        69 -> mes_69 = value
        70 -> mes_70 = value
        71 -> mes_71 = value
        72 -> mes_72 = value
        73 -> mes_73 = value
        74 -> mes_74 = value
        75 -> mes_75 = value
        76 -> mes_76 = value
        77 -> mes_77 = value
        78 -> mes_78 = value
        79 -> mes_79 = value
    }
}

fun AbstractFact.setMeasurementUnits(index: Int, value: String?) {

    // Indices above 80 throw IllegalArgumentException. Index 80 and negative indices pass the
    // check and leave every unit field unchanged.
    require(index <= 80)

    when (index) {
        0 -> mes_unit_0 = value
        1 -> mes_unit_1 = value
        2 -> mes_unit_2 = value
        3 -> mes_unit_3 = value
        4 -> mes_unit_4 = value
        5 -> mes_unit_5 = value
        6 -> mes_unit_6 = value
        7 -> mes_unit_7 = value
        8 -> mes_unit_8 = value
        9 -> mes_unit_9 = value
        10 -> mes_unit_10 = value
        11 -> mes_unit_11 = value
        12 -> mes_unit_12 = value
        13 -> mes_unit_13 = value
        14 -> mes_unit_14 = value
        15 -> mes_unit_15 = value
        16 -> mes_unit_16 = value
        17 -> mes_unit_17 = value
        18 -> mes_unit_18 = value
        19 -> mes_unit_19 = value
        20 -> mes_unit_20 = value
        21 -> mes_unit_21 = value
        22 -> mes_unit_22 = value
        23 -> mes_unit_23 = value
        24 -> mes_unit_24 = value
        25 -> mes_unit_25 = value
        26 -> mes_unit_26 = value
        27 -> mes_unit_27 = value
        28 -> mes_unit_28 = value
        29 -> mes_unit_29 = value
        30 -> mes_unit_30 = value
        31 -> mes_unit_31 = value
        32 -> mes_unit_32 = value
        33 -> mes_unit_33 = value
        34 -> mes_unit_34 = value
        35 -> mes_unit_35 = value
        36 -> mes_unit_36 = value
        37 -> mes_unit_37 = value
        38 -> mes_unit_38 = value
        39 -> mes_unit_39 = value
        40 -> mes_unit_40 = value
        41 -> mes_unit_41 = value
        42 -> mes_unit_42 = value
        43 -> mes_unit_43 = value
        44 -> mes_unit_44 = value
        45 -> mes_unit_45 = value
        46 -> mes_unit_46 = value
        47 -> mes_unit_47 = value
        48 -> mes_unit_48 = value
        49 -> mes_unit_49 = value
        50 -> mes_unit_50 = value
        51 -> mes_unit_51 = value
        52 -> mes_unit_52 = value
        53 -> mes_unit_53 = value
        54 -> mes_unit_54 = value
        55 -> mes_unit_55 = value
        56 -> mes_unit_56 = value
        57 -> mes_unit_57 = value
        58 -> mes_unit_58 = value
        59 -> mes_unit_59 = value
        60 -> mes_unit_60 = value
        61 -> mes_unit_61 = value
        62 -> mes_unit_62 = value
        63 -> mes_unit_63 = value
        64 -> mes_unit_64 = value
        65 -> mes_unit_65 = value
        66 -> mes_unit_66 = value
        67 -> mes_unit_67 = value
        68 -> mes_unit_68 = value
        69 -> mes_unit_69 = value
        70 -> mes_unit_70 = value
        71 -> mes_unit_71 = value
        72 -> mes_unit_72 = value
        73 -> mes_unit_73 = value
        74 -> mes_unit_74 = value
        75 -> mes_unit_75 = value
        76 -> mes_unit_76 = value
        77 -> mes_unit_77 = value
        78 -> mes_unit_78 = value
        79 -> mes_unit_79 = value
    }
}
