// Stand-in for the Kochava tracker's log level enum (only the levels the SDK needs).
package com.kochava.tracker.log

enum class LogLevel { TRACE, DEBUG, INFO }
