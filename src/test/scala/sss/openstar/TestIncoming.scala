package sss.openstar
