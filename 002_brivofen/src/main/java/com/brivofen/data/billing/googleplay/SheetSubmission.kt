package com.brivofen.data.billing.googleplay

/** Rezultatul unei trimiteri: verdictul si, daca exista, trimiterea proprie. */
internal class SheetSubmission(val answer: PurchaseAnswer, val own: Submitted?)
