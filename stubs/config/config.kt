// Stands in for the transport library's settings.
package config

class Settings
