package com.belvania.fieldtrials.mvvm.mapper.datatoapi

import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions
import com.belvania.fieldtrials.backend.db.models.Fact

// Helpers that set measurement file URLs, upload flags
// and dimension values on a fact or model by index.
fun Fact.setMeasurementFiles(index: Int, value: String?) {
    // When the index is above 80, require throws IllegalArgumentException before any field is
    // written, so a rejected call leaves the fact unchanged.
    require(index <= 80)
    // This when is used as a statement, so the compiler does not demand an else branch. Each
    // branch writes exactly one field. Adding another URL column means adding a branch here, a
    // field on Fact and, if needed, raising the bound above.
    when (index) {
        0 -> this.mes_file_url_0 = value
        1 -> this.mes_file_url_1 = value
        2 -> this.mes_file_url_2 = value
        3 -> this.mes_file_url_3 = value
        4 -> this.mes_file_url_4 = value
        5 -> this.mes_file_url_5 = value
        6 -> this.mes_file_url_6 = value
        7 -> this.mes_file_url_7 = value
        8 -> this.mes_file_url_8 = value
        9 -> this.mes_file_url_9 = value
        10 -> this.mes_file_url_10 = value
        11 -> this.mes_file_url_11 = value
        12 -> this.mes_file_url_12 = value
        13 -> this.mes_file_url_13 = value
        14 -> this.mes_file_url_14 = value
        15 -> this.mes_file_url_15 = value
        16 -> this.mes_file_url_16 = value
        17 -> this.mes_file_url_17 = value
        18 -> this.mes_file_url_18 = value
        19 -> this.mes_file_url_19 = value
        20 -> this.mes_file_url_20 = value
        21 -> this.mes_file_url_21 = value
        22 -> this.mes_file_url_22 = value
        23 -> this.mes_file_url_23 = value
        24 -> this.mes_file_url_24 = value
        25 -> this.mes_file_url_25 = value
        26 -> this.mes_file_url_26 = value
        27 -> this.mes_file_url_27 = value
        28 -> this.mes_file_url_28 = value
        29 -> this.mes_file_url_29 = value
        30 -> this.mes_file_url_30 = value
        31 -> this.mes_file_url_31 = value
        32 -> this.mes_file_url_32 = value
        33 -> this.mes_file_url_33 = value
        34 -> this.mes_file_url_34 = value
        35 -> this.mes_file_url_35 = value
        36 -> this.mes_file_url_36 = value
        37 -> this.mes_file_url_37 = value
        38 -> this.mes_file_url_38 = value
        39 -> this.mes_file_url_39 = value
        40 -> this.mes_file_url_40 = value
        41 -> this.mes_file_url_41 = value
        42 -> this.mes_file_url_42 = value
        43 -> this.mes_file_url_43 = value
        44 -> this.mes_file_url_44 = value
        45 -> this.mes_file_url_45 = value
        46 -> this.mes_file_url_46 = value
        47 -> this.mes_file_url_47 = value
        48 -> this.mes_file_url_48 = value
        49 -> this.mes_file_url_49 = value
        50 -> this.mes_file_url_50 = value
        51 -> this.mes_file_url_51 = value
        52 -> this.mes_file_url_52 = value
        53 -> this.mes_file_url_53 = value
        54 -> this.mes_file_url_54 = value
        55 -> this.mes_file_url_55 = value
        56 -> this.mes_file_url_56 = value
        57 -> this.mes_file_url_57 = value
        58 -> this.mes_file_url_58 = value
        59 -> this.mes_file_url_59 = value
        60 -> this.mes_file_url_60 = value
        61 -> this.mes_file_url_61 = value
        62 -> this.mes_file_url_62 = value
        63 -> this.mes_file_url_63 = value
        64 -> this.mes_file_url_64 = value
        65 -> this.mes_file_url_65 = value
        66 -> this.mes_file_url_66 = value
        67 -> this.mes_file_url_67 = value
        68 -> this.mes_file_url_68 = value
        69 -> this.mes_file_url_69 = value
        70 -> this.mes_file_url_70 = value
        71 -> this.mes_file_url_71 = value
        72 -> this.mes_file_url_72 = value
        73 -> this.mes_file_url_73 = value
        74 -> this.mes_file_url_74 = value
        75 -> this.mes_file_url_75 = value
        76 -> this.mes_file_url_76 = value
        77 -> this.mes_file_url_77 = value
        78 -> this.mes_file_url_78 = value
        79 -> this.mes_file_url_79 = value
    }
}

/**
 * Sets the mes_uploaded flag whose suffix equals the index, for example index 3 sets
 * mes_uploaded_3. The index space matches setMeasurementFiles, so index N always refers to the
 * same measurement slot in both helpers.
 */
fun Fact.setMeasurementFileUploaded(index: Int, value: Boolean) {
    // When the index is above 80, require throws IllegalArgumentException before any flag is
    // written. This bound is kept equal to the one in setMeasurementFiles so that both helpers
    // accept the same indexes.
    require(index <= 80)
    // Only the one flag named by the index changes. Flags for other slots and every URL field keep
    // their current values.
    when (index) {
        0 -> this.mes_uploaded_0 = value
        1 -> this.mes_uploaded_1 = value
        2 -> this.mes_uploaded_2 = value
        3 -> this.mes_uploaded_3 = value
        4 -> this.mes_uploaded_4 = value
        5 -> this.mes_uploaded_5 = value
        6 -> this.mes_uploaded_6 = value
        7 -> this.mes_uploaded_7 = value
        8 -> this.mes_uploaded_8 = value
        9 -> this.mes_uploaded_9 = value
        10 -> this.mes_uploaded_10 = value
        11 -> this.mes_uploaded_11 = value
        12 -> this.mes_uploaded_12 = value
        13 -> this.mes_uploaded_13 = value
        14 -> this.mes_uploaded_14 = value
        15 -> this.mes_uploaded_15 = value
        16 -> this.mes_uploaded_16 = value
        17 -> this.mes_uploaded_17 = value
        18 -> this.mes_uploaded_18 = value
        19 -> this.mes_uploaded_19 = value
        20 -> this.mes_uploaded_20 = value
        21 -> this.mes_uploaded_21 = value
        22 -> this.mes_uploaded_22 = value
        23 -> this.mes_uploaded_23 = value
        24 -> this.mes_uploaded_24 = value
        25 -> this.mes_uploaded_25 = value
        26 -> this.mes_uploaded_26 = value
        27 -> this.mes_uploaded_27 = value
        28 -> this.mes_uploaded_28 = value
        29 -> this.mes_uploaded_29 = value
        30 -> this.mes_uploaded_30 = value
        31 -> this.mes_uploaded_31 = value
        32 -> this.mes_uploaded_32 = value
        33 -> this.mes_uploaded_33 = value
        34 -> this.mes_uploaded_34 = value
        35 -> this.mes_uploaded_35 = value
        36 -> this.mes_uploaded_36 = value
        37 -> this.mes_uploaded_37 = value
        38 -> this.mes_uploaded_38 = value
        39 -> this.mes_uploaded_39 = value
        40 -> this.mes_uploaded_40 = value
        41 -> this.mes_uploaded_41 = value
        42 -> this.mes_uploaded_42 = value
        43 -> this.mes_uploaded_43 = value
        44 -> this.mes_uploaded_44 = value
        45 -> this.mes_uploaded_45 = value
        46 -> this.mes_uploaded_46 = value
        47 -> this.mes_uploaded_47 = value
        48 -> this.mes_uploaded_48 = value
        49 -> this.mes_uploaded_49 = value
        50 -> this.mes_uploaded_50 = value
        51 -> this.mes_uploaded_51 = value
        52 -> this.mes_uploaded_52 = value
        53 -> this.mes_uploaded_53 = value
        54 -> this.mes_uploaded_54 = value
        55 -> this.mes_uploaded_55 = value
        56 -> this.mes_uploaded_56 = value
        57 -> this.mes_uploaded_57 = value
        58 -> this.mes_uploaded_58 = value
        59 -> this.mes_uploaded_59 = value
        60 -> this.mes_uploaded_60 = value
        61 -> this.mes_uploaded_61 = value
        62 -> this.mes_uploaded_62 = value
        63 -> this.mes_uploaded_63 = value
        64 -> this.mes_uploaded_64 = value
        65 -> this.mes_uploaded_65 = value
        66 -> this.mes_uploaded_66 = value
        67 -> this.mes_uploaded_67 = value
        68 -> this.mes_uploaded_68 = value
        69 -> this.mes_uploaded_69 = value
        70 -> this.mes_uploaded_70 = value
        71 -> this.mes_uploaded_71 = value
        72 -> this.mes_uploaded_72 = value
        73 -> this.mes_uploaded_73 = value
        74 -> this.mes_uploaded_74 = value
        75 -> this.mes_uploaded_75 = value
        76 -> this.mes_uploaded_76 = value
        77 -> this.mes_uploaded_77 = value
        78 -> this.mes_uploaded_78 = value
        79 -> this.mes_uploaded_79 = value
    }
}

/**
 * Writes the value into the dim field whose suffix equals the index, for example index 12 sets
 * dim_12. Unlike the URL helper, it takes a non-null String, so a dimension cannot be cleared to
 * null through this helper.
 */
fun <T> AbstractModelWithDimensions<T>.setDimensions(index: Int, value: String) {
    // The dimension range is separate from the measurement range. When the index is above 64,
    // require throws IllegalArgumentException before any field changes.
    require(index <= 64)
    // This when is also a statement with one assignment per branch. A new dim column needs a
    // branch here and a field on AbstractModelWithDimensions.
    when (index) {
        0 -> this.dim_0 = value
        1 -> this.dim_1 = value
        2 -> this.dim_2 = value
        3 -> this.dim_3 = value
        4 -> this.dim_4 = value
        5 -> this.dim_5 = value
        6 -> this.dim_6 = value
        7 -> this.dim_7 = value
        8 -> this.dim_8 = value
        9 -> this.dim_9 = value
        10 -> this.dim_10 = value
        11 -> this.dim_11 = value
        12 -> this.dim_12 = value
        13 -> this.dim_13 = value
        14 -> this.dim_14 = value
        15 -> this.dim_15 = value
        16 -> this.dim_16 = value
        17 -> this.dim_17 = value
        18 -> this.dim_18 = value
        19 -> this.dim_19 = value
        20 -> this.dim_20 = value
        21 -> this.dim_21 = value
        22 -> this.dim_22 = value
        23 -> this.dim_23 = value
        24 -> this.dim_24 = value
        25 -> this.dim_25 = value
        26 -> this.dim_26 = value
        27 -> this.dim_27 = value
        28 -> this.dim_28 = value
        29 -> this.dim_29 = value
        30 -> this.dim_30 = value
        31 -> this.dim_31 = value
        32 -> this.dim_32 = value
        33 -> this.dim_33 = value
        34 -> this.dim_34 = value
        35 -> this.dim_35 = value
        36 -> this.dim_36 = value
        37 -> this.dim_37 = value
        38 -> this.dim_38 = value
        39 -> this.dim_39 = value
        40 -> this.dim_40 = value
        41 -> this.dim_41 = value
        42 -> this.dim_42 = value
        43 -> this.dim_43 = value
        44 -> this.dim_44 = value
        45 -> this.dim_45 = value
        46 -> this.dim_46 = value
        47 -> this.dim_47 = value
        48 -> this.dim_48 = value
        49 -> this.dim_49 = value
        50 -> this.dim_50 = value
        51 -> this.dim_51 = value
        52 -> this.dim_52 = value
        53 -> this.dim_53 = value
        54 -> this.dim_54 = value
        55 -> this.dim_55 = value
        56 -> this.dim_56 = value
        57 -> this.dim_57 = value
        58 -> this.dim_58 = value
        59 -> this.dim_59 = value
        60 -> this.dim_60 = value
        61 -> this.dim_61 = value
        62 -> this.dim_62 = value
        63 -> this.dim_63 = value
    }
}
