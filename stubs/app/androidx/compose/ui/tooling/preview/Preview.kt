// Stand-in for androidx.compose.ui:ui-tooling-preview, which no reachable registry serves: the
// annotation that marks a composable for the IDE's preview pane. Nothing reads it at run time.
package androidx.compose.ui.tooling.preview

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class Preview(val showBackground: Boolean = false)
