package androidx.databinding;

/**
 * The mapper the data binding compiler generates for the app module (it is not in the
 * databinding-runtime library): DataBindingUtil creates it and it hands every lookup on to the
 * app's own mapper, com.belvania.fieldtrials.DataBinderMapperImpl.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.belvania.fieldtrials.DataBinderMapperImpl());
  }
}
