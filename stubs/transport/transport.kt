// Stands in for the transport library's component and the holders that wrap it and its settings.
package transport

import config.Settings

class TransportComponent

class SettingsHolder(val settings: Settings)

class TransportComponentWrapper(val component: TransportComponent)
