package core

class RequestUrl(val url: String)
