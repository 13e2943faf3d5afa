package pro.zalvidor.screencast.protocol
