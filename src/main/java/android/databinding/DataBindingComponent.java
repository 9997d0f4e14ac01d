package android.databinding;

/**
 * The data-binding compiler writes this interface into every app that uses data binding; the
 * runtime library leaves it out. This app has no binding adapters, so it is empty. ViewDataBinding's
 * constructor names it.
 */
public interface DataBindingComponent {
}
