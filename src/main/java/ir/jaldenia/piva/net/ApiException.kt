package ir.jaldenia.piva.net

/** خطای سرور همراه با کد HTTP و کد خطای [error]. */
class ApiException(val code: Int, val error: String) : Exception(error)
