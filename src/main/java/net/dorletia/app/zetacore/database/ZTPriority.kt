/*
 * Message priority levels, stored by name through ZTPriorityConverter; only STANDARD exists.
 */
package net.dorletia.app.zetacore.database

enum class ZTPriority {
    STANDARD
}
