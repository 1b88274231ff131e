/*
 * Holds a single constant naming the update server's base origin.
 */
package com.raldatia.app

object UpdateConfig {
  const val ORIGIN = "https://updates.example"
}
