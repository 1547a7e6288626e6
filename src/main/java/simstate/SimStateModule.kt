package simstate

import android.content.Context
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * Koin bindings of the SIM state SDK: SimStateManager's helper injects its SimStateObserver from
 * here. Started with the SDK's context provider.
 */
object SimStateModule {

    @JvmStatic
    fun start(context: Context) {
        val simStateModule = module {
            single<SimStateObserver> { SimStateObserverImpl(context.applicationContext) }
        }
        if (GlobalContext.getOrNull() == null) {
            startKoin { modules(simStateModule) }
        } else {
            loadKoinModules(simStateModule)
        }
    }
}
