package net.dorletia.app.zetacore.network
