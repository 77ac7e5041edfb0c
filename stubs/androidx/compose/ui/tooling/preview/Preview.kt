// Stand-in for Compose's @Preview (not served at a version that fits Compose 1.0.0): the
// annotation alone, which only design tools read.
package androidx.compose.ui.tooling.preview

annotation class Preview
