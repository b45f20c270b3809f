package ir.jaldenia.piva.data

/** An address-book entry; [phone] is in E.164 and unique within a list. */
data class Contact(val name: String, val phone: String)
