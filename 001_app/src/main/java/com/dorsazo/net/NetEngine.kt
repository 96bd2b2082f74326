package com.dorsazo.net

/** The net core under the name api requests give it. */
typealias NetEngine = NetCore
