package androidx.databinding;

/**
 * The interface the data binding compiler generates for each app (it is not in the
 * databinding-runtime library): one getter per class holding instance binding adapters. All of
 * this app's binding adapters are static, so it declares none; the binding classes and
 * DataBinderMapperImpl only pass it along.
 */
public interface DataBindingComponent {
}
