package ro.ralviro.businessplayer

class ApiException(val statusCode: Int, message: String) : Exception(message)
