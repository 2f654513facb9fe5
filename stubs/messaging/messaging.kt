// Stands in for the Flutter engine's reply to a binary message.
package messaging

interface BinaryReply
