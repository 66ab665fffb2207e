/*
 * Builds the merged mapper by adding the app's own mapper in its constructor, so every layout
 * lookup reaches that mapper.
 */
package androidx.databinding;

/**
 * The per-app mapper that DataBindingUtil loads by this name: it hands layouts to the app's own
 * mapper, com.youdao.u_course.DataBinderMapperImpl, written here as the data-binding compiler
 * would generate it.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.youdao.u_course.DataBinderMapperImpl());
    }
}
