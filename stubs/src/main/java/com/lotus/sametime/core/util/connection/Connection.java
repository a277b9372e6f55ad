/* Stand-in for the Sametime toolkit connection type (the community is in-process, so nothing connects). */
package com.lotus.sametime.core.util.connection;

public abstract class Connection { }
