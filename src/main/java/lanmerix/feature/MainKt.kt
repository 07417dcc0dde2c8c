/*
 * Supplies the app-wide logger, the image loading setup and two composables used at the root of
 * the UI. configureImageLoading registers a Coil image loader factory that fetches through OkHttp
 * with a fixed User-Agent, decodes images at original size and caches them on disk.
 * SyncSystemBarsWithTheme restyles the system bars from the current Material background, while
 * PresentationRootView picks the Skip color scheme from the system dark-mode setting.
 */
@file:JvmName("MainKt")

package lanmerix.feature

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.intercept.Interceptor
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.size.Size
import okhttp3.OkHttpClient
import okhttp3.Response
import okio.Path.Companion.toOkioPath
import skip.foundation.SkipLogger
import skip.ui.ColorScheme
import skip.ui.ComposeContext
import skip.ui.PresentationRoot

val logger: SkipLogger = SkipLogger(subsystem = "com.example.reliquarymtg", category = "ReliquaryMTG")

internal fun AndroidAppMain.configureImageLoading() {
    val userAgent = "ReliquaryMTG/1.0 (Android)"

    // The factory's context gives the disk cache its directory, a folder named image_cache under
    // the app cache directory, capped at 2 percent of disk space.
    SingletonImageLoader.setSafe { context ->
        ImageLoader.Builder(context).components(ComponentRegistry.Builder().add(object: Interceptor {
            // Every request's size is replaced with Size.ORIGINAL, so images are not downsampled
            // to the target view size.
            override suspend fun intercept(chain: Interceptor.Chain) = chain.withSize(Size.ORIGINAL).proceed()
        })
            .add(
                OkHttpNetworkFetcherFactory(callFactory = {
                    OkHttpClient.Builder().addInterceptor(object: okhttp3.Interceptor {
                        override fun intercept(chain: okhttp3.Interceptor.Chain): Response {
                            // header() replaces any User-Agent already on the request instead of
                            // adding a second one.
                            return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
                        }
                    }).build()
                }), Uri::class)
            .build()
        ).diskCache { DiskCache.Builder().directory(context.cacheDir.resolve("image_cache").toOkioPath()).maxSizePercent(0.02).build() }.build()
    }
}

@Composable
fun SyncSystemBarsWithTheme() {
    // Example: a black background has luminance 0 and picks the dark bar style, while a white one
    // has luminance 1 and picks the light style.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val transparent = Color.TRANSPARENT
    val barStyle = if (dark) SystemBarStyle.dark(transparent) else SystemBarStyle.light(transparent, transparent)
    val activity = LocalContext.current as? ComponentActivity
    // Re-run when the theme flips so the new bar style is applied live.
    DisposableEffect(barStyle) {
        // Because of the safe cast, nothing happens when the context is not a ComponentActivity;
        // the status and navigation bars get the same style.
        activity?.enableEdgeToEdge(barStyle, barStyle)
        onDispose { }
    }
}

@Composable
fun PresentationRootView(context: ComposeContext) {
    val colorScheme = if (isSystemInDarkTheme()) ColorScheme.dark else ColorScheme.light
    PresentationRoot(colorScheme = colorScheme, context = context, content = `ComposableSingletons$MainKt`.presentationContent)
}
