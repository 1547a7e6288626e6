/*
 * Empty interface with no members, usable only as a tag.
 */
package app.channelserver;

public interface ServerMarker {
}
