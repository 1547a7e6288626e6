package dat.session

/**
 * A carrier token as its list of named elements (the JSON that CarrierTokenInfo hands on).
 */
data class Token(val token: List<TokenElement>)
