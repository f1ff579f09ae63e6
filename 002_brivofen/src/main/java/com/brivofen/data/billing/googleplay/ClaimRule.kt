/*
 * Names three claim rules as plain enum constants with no attached behaviour.
 */
package com.brivofen.data.billing.googleplay

  enum class ClaimRule {
      DUE,

      STORED,

      ANY,
  }
