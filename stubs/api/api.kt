// Stands in for the caller-side API types: both are the same thing as a type that stubs/ already holds.
package api

typealias ConnectionFailureHandler = client.ConnectionFailedListener

typealias SourceFlow = flow.Flow
