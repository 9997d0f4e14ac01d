package android.databinding;

/**
 * The data-binding compiler writes this class into every app that uses data binding; the runtime
 * library leaves it out. ViewDataBinding's static initializer reads TARGET_MIN_SDK (the app's
 * minSdkVersion), so the class must exist even though no binding is looked up through
 * DataBindingUtil here.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 21;
}
