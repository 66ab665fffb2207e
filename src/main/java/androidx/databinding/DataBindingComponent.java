package androidx.databinding;

/**
 * The binding-adapter component the data-binding compiler would generate; no layout here uses a
 * binding adapter, so it declares nothing.
 */
public interface DataBindingComponent {
}
